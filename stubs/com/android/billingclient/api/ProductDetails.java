/*
 * Stand-in for the Play Billing library, which is not served: only the members this project calls.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details in the newer form: every field is read from its JSON.
 */
public class ProductDetails {
    private final JSONObject json;

    public ProductDetails(String jsonProductDetails) throws JSONException {
        // Accepts any JSON; Play Billing's constructor throws IllegalArgumentException when
        // productId or type is empty.
        this.json = new JSONObject(jsonProductDetails);
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    /**
     * Null for a product that has no one-time purchase offer.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        JSONObject offer = json.optJSONObject("oneTimePurchaseOfferDetails");
        return offer == null ? null : new OneTimePurchaseOfferDetails(offer);
    }

    public static final class OneTimePurchaseOfferDetails {
        private final JSONObject json;

        OneTimePurchaseOfferDetails(JSONObject json) {
            this.json = json;
        }

        public String getFormattedPrice() {
            return json.optString("formattedPrice");
        }

        public long getPriceAmountMicros() {
            return json.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return json.optString("priceCurrencyCode");
        }
    }
}
