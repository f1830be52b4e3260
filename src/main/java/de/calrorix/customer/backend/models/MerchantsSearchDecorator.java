/*
 * Holds a merchant search response: the merchant_profiles array as a Merchants list plus a meta
 * block. Other JSON keys are ignored.
 */
package de.calrorix.customer.backend.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MerchantsSearchDecorator {
    private Merchants merchant_profiles;
    private Meta meta;

    public Merchants getMerchant_profiles() {
        return merchant_profiles;
    }

    public void setMerchant_profiles(Merchants merchant_profiles) {
        this.merchant_profiles = merchant_profiles;
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }
}
