package de.calrorix.customer.views;

import android.text.format.DateUtils;

import de.calrorix.customer.backend.Backend;
import de.calrorix.customer.backend.models.Place;
import de.calrorix.customer.backend.requests.CacheableRequest;

import java.net.URI;

public class PlaceAutocompleteRequest extends CacheableRequest<Place.Wrapper> {
    private String type = null;
    private String term;

    public PlaceAutocompleteRequest(String term) {
        super(Place.Wrapper.class);
        this.term = term;
    }

    /**
     * type stays null with the one-argument constructor.
     */
    public PlaceAutocompleteRequest(String term, String type) {
        this(term);
        this.type = type;
    }

    @Override
    public Place.Wrapper loadDataFromNetwork() throws Exception {
        String url = Backend.buildPlacesAutocompleteURL(term, type);
        return getRestTemplate().getForObject(URI.create(url), Place.Wrapper.class);
    }

    @Override
    public Object createCacheKey() {
        // The key holds the type as well, so the same term asked for another type is not served
        // the first type's results.
        return "place."+type+"."+term;
    }

    @Override
    public long createCacheDuration() {
        // Results are cached for one day.
        return DateUtils.DAY_IN_MILLIS;
    }

}
