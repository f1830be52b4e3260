/*
 * Runs the Places autocomplete request and then the place-details request for the prediction it
 * returns, each with a rest template from JsonSpiceService, and checks the name, address and
 * coordinates that come back. The second request's only input is the place id from the first
 * response, so the two must run in this order.
 */
package de.calrorix.customer.backend.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import de.calrorix.customer.AppHost;
import de.calrorix.customer.backend.JsonSpiceService;
import de.calrorix.customer.backend.models.GoogleMerchant;
import de.calrorix.customer.backend.models.Place;
import de.calrorix.customer.views.PlaceAutocompleteRequest;

/** The select-location screen's Places requests, sent to the app's fixed Google URLs. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlacesRequestsTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void aPredictionsPlaceIdGivesItsNameAndLocation() throws Exception {
        PlaceAutocompleteRequest autocomplete = new PlaceAutocompleteRequest("Leopoldstraße", "geocode");
        // loadDataFromNetwork is called directly rather than through a service, so the rest
        // template is set by hand first; the details request below does the same.
        autocomplete.setRestTemplate(new JsonSpiceService().createRestTemplate());
        List<Place> predictions = autocomplete.loadDataFromNetwork().getPredictions();
        assertEquals(1, predictions.size());
        assertEquals("Leopoldstraße, München, Deutschland", predictions.get(0).getDescription());
        // the same term for another place type is cached apart
        assertNotEquals(autocomplete.createCacheKey(), new PlaceAutocompleteRequest("Leopoldstraße", "establishment").createCacheKey());

        // The prediction's place id is the link between the autocomplete answer and the details
        // request.
        GoogleMerchantRequest details = new GoogleMerchantRequest(predictions.get(0).getPlace_id());
        details.setRestTemplate(new JsonSpiceService().createRestTemplate());
        GoogleMerchant place = details.loadDataFromNetwork();
        assertEquals("Leopoldstraße", place.getName());
        assertTrue(place.getFormatted_address().contains("80802 München"));
        // The coordinates are floats and are compared within 0.0001 rather than exactly.
        assertEquals(48.1617f, place.getGeometry().getLocation().getLat(), 0.0001f);
        assertEquals(11.5862f, place.getGeometry().getLocation().getLng(), 0.0001f);
    }
}
