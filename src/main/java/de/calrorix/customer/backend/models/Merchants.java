/*
 * Deserialises a JSON array of merchants straight into a list. getLatLngs returns each merchant's
 * position in the same order, one entry per merchant, so indexes match.
 */
package de.calrorix.customer.backend.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Merchants extends ArrayList<Merchant> {

    @JsonIgnore
    public ArrayList<LatLng> getLatLngs(){
        ArrayList<LatLng> result=new ArrayList<>();
        for(Merchant m: this)
        {
            result.add(m.getPosLatLng());
        }
        return result;
    }
}
