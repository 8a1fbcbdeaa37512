/*
 * Holds one billing query's results in three string-keyed maps: product details, SKU details and
 * purchases. BillingManager fills in purchases and SKU details as it chains its purchase and SKU
 * queries, then hands the inventory to the caller, who reads it through the lookup methods. A
 * later put with the same key replaces the earlier entry.
 */
package dml.billing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class BillingInventory {


    Map<String, ProductDetails> productDetailsMap = new HashMap<String, ProductDetails>();
    Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
    /**
     * Keyed by the first product id of each purchase, so only one purchase per product id is kept.
     */
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return skuDetailsMap.get(sku);
    }
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }
    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }
    public boolean hasSkuDetails(String sku) {
        return skuDetailsMap.containsKey(sku);
    }
    public void removePurchase(String sku) {
        if (purchaseMap.containsKey(sku))
            purchaseMap.remove(sku);
    }

    /**
     * Returns the SKU of each stored purchase whose cached SKU details have the given type;
     * purchases with no SKUs or no cached details are skipped.
     */
    List<String> getSkusByType(final String skuType) {
        List<String> skuList = new ArrayList<>();
        for (Purchase purchase: purchaseMap.values()) {
            if (purchase.getSkus().isEmpty())
                continue;
            SkuDetails skuDetails = getSkuDetails(purchase.getSkus().get(0));
            if (null == skuDetails)
                continue;
            if (skuDetails.getType().equals(skuType)) {
                skuList.add(skuDetails.getSku());
            }
        }
        return skuList;
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchaseMap.values());
    }

    void putSkuDetails(SkuDetails skuDetails) {
        skuDetailsMap.put(skuDetails.getSku(), skuDetails);
    }

    /**
     * Purchases with an empty product list are ignored, since there is no key to store them under.
     */
    public void putPurchase(Purchase purchase) {
        if (purchase.getProducts().isEmpty())
            return;
        purchaseMap.put(purchase.getProducts().get(0), purchase);
    }

}
