/*
 * Stand-in for the Play Store's billing service, which is not served. It holds a product catalog and
 * the purchases owned, and answers the billing library stand-in. It answers unpaid: a purchase flow
 * goes through only after a test's own call to payWith, which also hands it the private key that
 * signs the purchase data.
 */
package standin;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayStore {
    private static final Map<String, SkuDetails> catalog = new LinkedHashMap<>();
    /** Owned purchases by purchase token. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final ArrayDeque<Integer> answers = new ArrayDeque<>();
    private static PrivateKey signingKey;
    private static int orderCount;

    private PlayStore() {
    }

    /**
     * Lists a one-time product in the catalog.
     */
    public static void addProduct(String productId, String title, String description, long priceAmountMicros, String currencyCode) {
        // Prices are always formatted for Locale.US, where Play uses the buyer's locale: 990000
        // micros in USD gives $0.99.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currencyCode));
        try {
            JSONObject json = new JSONObject().put("productId", productId).put("type", "inapp")
                    .put("title", title).put("description", description)
                    .put("price", format.format(priceAmountMicros / 1000000.0))
                    .put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode);
            catalog.put(productId, new SkuDetails(json.toString()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A test's own call: from now on purchase flows are paid, and their data is signed with key.
     */
    public static void payWith(PrivateKey key) {
        signingKey = key;
    }

    /**
     * A test's own call: the next service calls answer these response codes, one each, in order.
     */
    public static void answerNext(int... responseCodes) {
        for (int responseCode : responseCodes)
            answers.add(responseCode);
    }

    /**
     * Back to an empty, unpaid store.
     */
    public static void reset() {
        catalog.clear();
        owned.clear();
        answers.clear();
        signingKey = null;
    }

    public static BillingResult connect() {
        return answer("Connection");
    }

    public static BillingResult queryPurchases(String productType, List<Purchase> purchases) {
        BillingResult result = answer("Purchases query");
        if (result.getResponseCode() == BillingResponseCode.OK && "inapp".equals(productType))
            purchases.addAll(owned.values());
        return result;
    }

    public static BillingResult querySkuDetails(String skuType, List<String> skus, List<SkuDetails> details) {
        BillingResult result = answer("Details query");
        if (result.getResponseCode() == BillingResponseCode.OK) {
            for (String sku : skus) {
                SkuDetails skuDetails = catalog.get(sku);
                if (skuDetails != null && skuDetails.getType().equals(skuType))
                    details.add(skuDetails);
            }
        }
        return result;
    }

    public static BillingResult buy(String packageName, SkuDetails skuDetails, List<Purchase> purchases) {
        BillingResult result = answer("Purchase flow");
        if (result.getResponseCode() != BillingResponseCode.OK)
            return result;
        if (skuDetails == null || !catalog.containsKey(skuDetails.getSku()))
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not in the catalog");
        // Without payWith no payment is made and the flow answers USER_CANCELED, the code Play
        // gives when the buyer backs out.
        if (signingKey == null)
            return result(BillingResponseCode.USER_CANCELED, "No payment was made");
        for (Purchase purchase : owned.values()) {
            if (purchase.getProducts().contains(skuDetails.getSku()))
                return result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
        }
        try {
            // Order ids are ORDER. plus a count from 1; Play's begin with GPA.
            JSONObject json = new JSONObject().put("orderId", "ORDER." + (++orderCount))
                    .put("packageName", packageName).put("productId", skuDetails.getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", UUID.randomUUID().toString()).put("acknowledged", false);
            Purchase purchase = sign(json);
            owned.put(purchase.getPurchaseToken(), purchase);
            purchases.add(purchase);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    public static BillingResult consume(String purchaseToken) {
        BillingResult result = answer("Consume");
        if (result.getResponseCode() == BillingResponseCode.OK && owned.remove(purchaseToken) == null)
            return result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned");
        return result;
    }

    /**
     * Unacknowledged purchases stay owned here for good, where Play refunds them after three days.
     */
    public static BillingResult acknowledge(String purchaseToken) {
        BillingResult result = answer("Acknowledge");
        if (result.getResponseCode() != BillingResponseCode.OK)
            return result;
        Purchase purchase = owned.get(purchaseToken);
        if (purchase == null)
            return result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned");
        try {
            owned.put(purchaseToken, sign(new JSONObject(purchase.getOriginalJson()).put("acknowledged", true)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    private static Purchase sign(JSONObject json) throws JSONException {
        String data = json.toString();
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(signingKey);
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return new Purchase(data, Base64.getEncoder().encodeToString(signature.sign()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A queued code is spent by whichever service call comes next, connect included; with none
     * queued every call answers OK, as if the store never failed.
     */
    private static BillingResult answer(String call) {
        Integer responseCode = answers.poll();
        if (responseCode == null || responseCode == BillingResponseCode.OK)
            return result(BillingResponseCode.OK, "");
        return result(responseCode, call + " failed");
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }
}
