/*
 * Checks that a merchant search's cache key is equal for equal searches and changes with the
 * query, the location or the place name.
 */
package de.calrorix.customer.backend.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import de.calrorix.customer.Location;
import de.calrorix.customer.backend.requests.MerchantSearchRequest;

import org.junit.Test;

public class SearchTest {

    private static Object cacheKey(Search search) {
        // The key is taken from a page-1 request; no context is needed to build it.
        return new MerchantSearchRequest(null, search, 1).createCacheKey();
    }

    @Test
    public void eachSearchHasItsOwnCacheKey() {
        Location munich = new Location(48.137f, 11.575f, 1, 0, null);
        Location berlin = new Location(52.52f, 13.405f, 1, 0, null);
        Object key = cacheKey(new Search(munich, null, "haircut", true));

        assertEquals(key, cacheKey(new Search(munich, null, "haircut", true)));
        assertNotEquals(key, cacheKey(new Search(munich, null, "massage", true)));
        assertNotEquals(key, cacheKey(new Search(berlin, null, "haircut", true)));
        assertNotEquals(key, cacheKey(new Search(munich, "Marienplatz", "haircut", true)));
    }
}
