/*
 * Checks that merchants are equal by id alone and that their natural order follows the distance
 * from the last search, nearest first.
 */
package de.calrorix.customer.backend.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

public class MerchantTest {

    private static Merchant merchant(String id, float distance) {
        Merchant m = new Merchant();
        m.setId(id);
        m.setDistance_from_last_search(distance);
        return m;
    }

    @Test
    public void merchantsWithTheSameIdCountAsOneForFavouritesAndSearchMerges() {
        Merchant listed = merchant("m1", 5f);
        Merchant foundAgain = merchant("m1", 1f);
        Merchant other = merchant("m2", 2f);

        HashSet<Merchant> merged = new HashSet<>(Arrays.asList(listed, other));
        // foundAgain has listed's id but another distance, so the set still holds 2 entries.
        merged.add(foundAgain);
        assertEquals(2, merged.size());

        LinkedList<Merchant> favourites = new LinkedList<>(Arrays.asList(listed, other));
        assertTrue(favourites.contains(foundAgain));
        // contains and remove go by equals, so the copy found again removes the listed one.
        favourites.remove(foundAgain);
        assertEquals(Collections.singletonList(other), favourites);
    }

    @Test
    public void merchantsSortNearestFirst() {
        List<Merchant> merchants = Arrays.asList(merchant("far", 12.5f), merchant("near", 0.3f), merchant("mid", 4f));

        // Arrays.asList gives a fixed-size list that still allows sorting; 0.3 < 4 < 12.5 gives
        // near, mid, far.
        Collections.sort(merchants);

        assertEquals("near", merchants.get(0).getId());
        assertEquals("mid", merchants.get(1).getId());
        assertEquals("far", merchants.get(2).getId());
    }
}
