/*
 * Connects Google Play Billing, through BillingManager, to a Unity object named by unityTarget,
 * and reports each outcome to it with UnitySendMessage. Product ids are collected with bindAdd,
 * then bind creates the manager and starts the connection. The first successful setup queries
 * purchases for those ids, stores the resulting inventory, and sends IapReady "ok" followed by
 * IapRefresh with a JSON array of purchases. Later purchase, consume and acknowledge calls run on
 * the UI thread, and their listeners update the shared inventory under its own lock. Failed setup,
 * query, consume and acknowledge calls retry with exponential backoff, and every one of them
 * shares a single static retryCount.
 */
package dml;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayer;

import dml.billing.BillingInventory;
import dml.billing.BillingManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAP {
    /**
     * A null value means unbound; most listeners and retry callbacks return early when it is null,
     * so results that arrive after unbind are dropped.
     */
    static BillingManager billingClient;
    /**
     * The purchase query reads this list when setup first succeeds, so every bindAdd call must
     * come before that point.
     */
    static ArrayList<String> productIds = new ArrayList<>();
    static BillingInventory inventory;
    static String unityTarget;
    /**
     * Set once by the first successful setup and never cleared here, so reconnections after that
     * point do not query purchases again.
     */
    static boolean setupDone;

    public static void bindAdd(String productId)
    {
        // Appends with no duplicate check, so an id added twice is passed twice to the query.
        productIds.add(productId);
    }

    public static void bind(String base64Key, String unityTarget)
    {
        // A second bind while already bound is a no-op, and its key and target are ignored.
        if(billingClient != null)
            return;

        IAP.unityTarget = unityTarget;

        billingClient = new BillingManager(UnityPlayer.currentActivity, base64Key, purchaseListener);
        billingClient.startConnection(setupListener);
    }

    public static void unbind()
    {
        if(billingClient == null)
            return;

        billingClient.endConnection();
        // Clearing the reference makes pending listener callbacks and scheduled retries that check
        // it return without acting.
        billingClient = null;
    }

    /**
     * Only these four response codes count as transient; any other failure code, such as a user
     * cancel, ends retrying.
     */
    static boolean isRetryableError(BillingResult billingResult) {
        final int errorCode = billingResult.getResponseCode();
        switch (errorCode) {
            case BillingClient.BillingResponseCode.ERROR:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return true;
        }
        return false;

    }

    /**
     * For BILLING_UNAVAILABLE it only logs and sends nothing to Unity. Otherwise it schedules one
     * delayed check: a result that is not retryable sends IapReady with the source text instead of
     * "ok", even when the failure came from consume or acknowledge, and a retryable result runs
     * the callback.
     */
    static void retryWithBackoff(final BillingResult billingResult, final String source, final RetryCallback callback) {
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
        {
            Log.w("IAP", billingResult.getDebugMessage());
            return;
        }

        final double retryAfter = 1000;
        final double maxTime = 3 * 60 * 1000;
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one.
        new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("IAP", "Retry IapReady failed from " + source);
                        if (!isRetryableError(billingResult)) {
                            UnityPlayer.UnitySendMessage(unityTarget, "IapReady", source);
                            Log.e("IAP", describeResult(billingResult));
                        } else {
                            callback.onRetry();
                        }
                    }
                },
                (long) Math.min(retryAfter * Math.pow(2, retryCount), maxTime));
        // The increment comes after the delay is computed, so the first retry waits 1 s.
        retryCount++;
    }

    /**
     * A single counter is shared by every operation and reset to 0 by any successful setup, query,
     * consume or acknowledge.
     */
    static int retryCount = 0;

    interface RetryCallback {
        void onRetry();
    }

    static BillingManager.BillingSetupListener setupListener = new BillingManager.BillingSetupListener() {
        @Override
        public void onSetupFinished(BillingResult billingResult) {
            if(billingClient == null)
                return;

            // A failed setup reconnects with the same listener, so this method runs again for each
            // attempt.
            if(!isSuccess(billingResult))
            {
                retryWithBackoff(billingResult, "onIabSetupFinished() " + describeResult(billingResult), new RetryCallback() {
                    @Override
                    public void onRetry() {
                        if(billingClient == null)
                            return;

                        billingClient.startConnection(setupListener);
                    }
                });
            } else {
                retryCount = 0;
                if (!setupDone) {
                    setupDone = true;
                    // The query runs only after a successful connection, because the manager needs
                    // a connected client to query.
                    billingClient.queryPurchases(productIds, queryListener);
                }
            }
        }
    };

    static BillingManager.QueryListener queryListener = new BillingManager.QueryListener() {
        @Override
        public void onQueryResult(String message, BillingResult billingResult, BillingInventory inventory) {
            if(billingClient == null)
                return;

            if(!isSuccess(billingResult))
            {
                retryWithBackoff(billingResult, "onQueryInventoryFinished() " + describeResult(billingResult), new RetryCallback() {
                    @Override
                    public void onRetry() {
                        if(billingClient == null)
                            return;

                        billingClient.queryPurchases(productIds, queryListener);
                    }
                });
            } else {
                retryCount = 0;
                // The inventory is set only here, so inventory-based accessors return false or
                // null until the first successful query.
                IAP.inventory = inventory;

                // IapReady is sent before IapRefresh, so Unity learns that billing is ready before
                // it receives the existing purchases.
                UnityPlayer.UnitySendMessage(unityTarget, "IapReady", "ok");

                // Setting up the inventory on running
                List<Purchase> purchases = IAP.inventory.getAllPurchases();
                JSONArray jsonArray = new JSONArray();
                for (Purchase purchase : purchases) {
                    jsonArray.put(purchaseToJson(purchase));
                }

                UnityPlayer.UnitySendMessage(unityTarget, "IapRefresh", jsonArray.toString());
            }
        }
    };

    static BillingManager.PurchaseUpdateListener purchaseListener = new BillingManager.PurchaseUpdateListener() {
        @Override
        public void onPurchaseUpdated(BillingResult billingResult, Purchase purchase) {
            if(billingClient == null)
                return;

            // Purchase failures are reported once and not retried; productId is the first product
            // or an empty string.
            if(!isSuccess(billingResult))
            {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("productId", purchase != null && !purchase.getProducts().isEmpty() ? purchase.getProducts().get(0) : "");
                    obj.put("code", billingResult.getResponseCode());
                    obj.put("error", describeResult(billingResult));
                } catch (JSONException ignored) {
                }
                UnityPlayer.UnitySendMessage(unityTarget, "IapPurchaseFailed", obj.toString());
            } else {
                // Locks the inventory object that every accessor here also locks.
                synchronized (inventory) {
                    inventory.putPurchase(purchase);
                }

                UnityPlayer.UnitySendMessage(unityTarget, "IapPurchased", purchaseToJsonString(purchase));
            }
        }
    };

    static BillingManager.ConsumeListener consumeListener = new BillingManager.ConsumeListener() {
        @Override
        public void onConsumed(BillingResult billingResult, Purchase purchase) {
            // The id is captured before retrying so that IapConsumeFailed can still name the
            // product if the purchase is gone.
            final String productId = purchase != null && !purchase.getProducts().isEmpty() ? purchase.getProducts().get(0) : "";
            if(!isSuccess(billingResult))
            {
                retryWithBackoff(billingResult, "onConsumePurchaseFinished() " + describeResult(billingResult), new RetryCallback() {
                    @Override
                    public void onRetry() {
                        // A retry reuses the same Purchase, but only while still bound; otherwise
                        // it reports failure when an id is known.
                        if (billingClient != null && purchase != null) {
                            billingClient.consumePurchase(purchase, consumeListener);
                        } else if (productId != "") {
                            UnityPlayer.UnitySendMessage(unityTarget, "IapConsumeFailed", productId);
                        }
                    }
                });
            }
            else
            {
                retryCount = 0;
                synchronized (inventory) {
                    // After a successful consume the purchase is removed, so isPurchased returns
                    // false for that id.
                    inventory.removePurchase(productId);
                }

                UnityPlayer.UnitySendMessage(unityTarget, "IapConsumed", purchaseToJsonString(purchase));
            }
        }
    };

    static BillingManager.PurchaseAckListener acknowledgeListener = new BillingManager.PurchaseAckListener() {
        @Override
        public void onAcknowledged(BillingResult billingResult, Purchase purchase) {
            // This follows the same pattern as consumeListener but with the acknowledge call and
            // its message names.
            final String productId = purchase != null && !purchase.getProducts().isEmpty() ? purchase.getProducts().get(0) : "";
            if(!isSuccess(billingResult))
            {
                retryWithBackoff(billingResult, "onAcknowledgePurchaseFinished() " + describeResult(billingResult), new RetryCallback() {
                    @Override
                    public void onRetry() {
                        if (billingClient != null && purchase != null) {
                            billingClient.acknowledgePurchase(purchase, acknowledgeListener);
                        } else if (productId != "") {
                            UnityPlayer.UnitySendMessage(unityTarget, "IapAcknowledgeFailed", productId);
                        }
                    }
                });
            }
            else
            {
                retryCount = 0;
                synchronized (inventory) {
                    // A successful acknowledge also removes the purchase from the inventory, so
                    // isPurchased becomes false afterwards.
                    inventory.removePurchase(productId);
                }

                UnityPlayer.UnitySendMessage(unityTarget, "IapAcknowledged", purchaseToJsonString(purchase));
            }
        }
    };

    public static boolean isPurchased(String productId)
    {
        if(inventory == null)
            return false;

        synchronized (inventory) {
            // This returns false both before the first query completes and for ids with no
            // purchase.
            return inventory.hasPurchase(productId);
        }
    }

    public static boolean hasProductDetails(String productId)
    {
        if(inventory == null)
            return false;

        synchronized (inventory) {
            return inventory.hasSkuDetails(productId);
        }
    }

    /**
     * It returns null in two cases: when no inventory exists yet, and when the inventory has no
     * details for the id (the second case is logged).
     */
    public static SkuDetailsHolder getProductDetails(String productId)
    {
        if(inventory == null)
            return null;

        synchronized (inventory) {
            SkuDetails detail = inventory.getSkuDetails(productId);
            if (detail == null) {
                Log.e("IAP", "get sku detail null");
                return null;
            }
            return new SkuDetailsHolder(detail);
        }
    }

    public static void purchase(final String productId)
    {
        final Activity activity = UnityPlayer.currentActivity;
        // The flow is started on the UI thread; the SKU details are read here without taking the
        // inventory lock.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                SkuDetails skuDetails = IAP.inventory.getSkuDetails(productId);
                IAP.billingClient.launchPurchaseFlow(activity, skuDetails);
            }
        });
    }


    public static boolean hasPurchaseDetails(String productId)
    {
        if(inventory == null)
            return false;

        synchronized (inventory) {
            // This is the same check as isPurchased.
            return inventory.hasPurchase(productId);
        }
    }

    public static Purchase getPurchaseDetails(String productId)
    {
        if(inventory == null)
            return null;

        synchronized (inventory) {
            return inventory.getPurchase(productId);
        }
    }

    public static void consume(final String productId) {
        Activity activity = UnityPlayer.currentActivity;
        // The lookup and consume run on the UI thread, so the purchase is read when the runnable
        // executes, not when consume is called.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Purchase purchase = null;
                synchronized (inventory) {
                    purchase = inventory.getPurchase(productId);
                }
                if (purchase == null) {
                    // A missing purchase is reported immediately and causes no billing call.
                    UnityPlayer.UnitySendMessage(unityTarget, "IapConsumeFailed", productId);
                } else if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    // Only PURCHASED purchases are consumed; any other state, such as pending, is
                    // only logged and Unity gets no message.
                    Log.i("IAP", "Cannot consume. Product id: " + productId + " (purchase state: " + purchase.getPurchaseState() + ")");
                } else {
                    billingClient.consumePurchase(purchase, consumeListener);
                }
            }
        });
    }

    public static void acknowledge(final String productId) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Purchase purchase = null;
                synchronized (inventory) {
                    purchase = inventory.getPurchase(productId);
                }
                if (purchase == null) {
                    UnityPlayer.UnitySendMessage(unityTarget, "IapAcknowledgeFailed", productId);
                } else {
                    // Unlike consume, there is no purchase-state check before acknowledging.
                    billingClient.acknowledgePurchase(purchase, acknowledgeListener);
                }
            }
        });
    }

    // utility
    static boolean isSuccess(BillingResult billingResult)
    {
        // Only OK counts as success; every other code, including a user cancel, takes the failure
        // path.
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    static String describeResult(BillingResult billingResult)
    {
        // For example, debug message "Timeout" and code -3 give "Timeout( response code: -3 )".
        return billingResult.getDebugMessage() + "( response code: " + billingResult.getResponseCode() + " )";
    }

    static String purchaseToJsonString(Purchase purchase)
    {
        JSONObject json = purchaseToJson(purchase);
        // A conversion failure becomes an empty string, so Unity receives "" instead of JSON.
        if(json == null)
            return "";

        return json.toString();
    }

    static JSONObject purchaseToJson(Purchase purchase)
    {
        try {
            JSONObject json = new JSONObject();
            json.put("productId", purchase.getProducts().get(0));
            json.put("transactionId", purchase.getOrderId());
            json.put("token", purchase.getPurchaseToken());
            json.put("transaction", purchase.getOriginalJson());
            json.put("signature", purchase.getSignature());
            json.put("acknowledged", purchase.isAcknowledged());
            return json;
        }catch (Exception e) {
            return null;
        }
    }
}
