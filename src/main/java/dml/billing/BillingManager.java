/*
 * Wraps the Play Billing client for a listener-driven flow: connect, query owned in-app purchases
 * and SKU details, launch a purchase, then acknowledge or consume it. Purchase results come back
 * through onPurchasesUpdated, are filtered to the purchased state, signature-checked against the
 * app's public key and forwarded to the PurchaseUpdateListener with a result holding OK or a
 * signature error. Each purchase query builds a fresh BillingInventory and delivers it through
 * QueryListener. The closing and connecting flags guard against repeated end and connect calls.
 */
package dml.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class BillingManager implements PurchasesUpdatedListener {

    private final String LOG_TAG = "dml-billing-client";
    private final String PURCHASES_QUERY_NAME = "queryPurchases";
    private final String SKU_QUERY_NAME = "querySkuDetails";
    /**
     * Shared success result given to listeners when no billing call is made, as for an already
     * connected client or an already acknowledged purchase.
     */
    private final BillingResult OK_RESULT = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
    /**
     * Response code put in the result passed to the purchase listener when a purchase's signature
     * does not verify.
     */
    private final int ERROR_SIGNATURE_CODE = -2001;
    private boolean debugLogging = false;

    private Context context;
    private BillingClient billingClient;
    private PurchaseUpdateListener purchaseUpdateListener;
    private String publicKey;
    /**
     * Set by the first endConnection call and never cleared in this class, so later endConnection
     * calls do nothing.
     */
    private boolean closing = false;
    /**
     * True while a connection attempt is outstanding; cleared when setup finishes with any result.
     */
    private boolean connecting = false;

    public BillingManager(final Context context, final String publicKey, final PurchaseUpdateListener purchaseUpdateListener) {
        this.context = context;
        this.publicKey = publicKey;
        this.purchaseUpdateListener = purchaseUpdateListener;
        // Registers this object as the purchases-updated listener, so every purchase flow result
        // arrives through onPurchasesUpdated; pending purchases are enabled.
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    }

    public boolean isReady() {
        return billingClient.isReady();
    }

    public void endConnection() {
        if (closing)
            return;
        closing = true;
        billingClient.endConnection();
    }

    /**
     * Reports OK at once if already connected. If an attempt is already in progress, the call is
     * dropped with a warning and the given listener is never called.
     */
    public void startConnection(final BillingSetupListener listener) {
        if (isReady()) {
            if (null != listener)
                listener.onSetupFinished(OK_RESULT);
            return;
        }
        if (connecting) {
            logWarning("Client is already in the process of connecting to billing service.");
            return;
        }
        connecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                connecting = false;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    logDebug("Billing service is connected.");
                if (null != listener)
                    listener.onSetupFinished(billingResult);
            }

            @Override
            public void onBillingServiceDisconnected() {
                logDebug("Billing service is disconnected.");
                // Reconnects with the same listener, so that listener is called again with the new
                // setup result.
                startConnection(listener);
            }
        });
    }

    /**
     * Runs two chained asynchronous queries: owned in-app purchases, then SKU details for those
     * purchases and the given skus. The listener is called once: with the purchases query name if
     * the first query fails, otherwise with the SKU query name after the second finishes, even if
     * that one fails.
     */
    public void queryPurchases(final List<String> skus /* nullable */, final QueryListener listener) {
        final BillingInventory inventory = new BillingInventory();
        QueryPurchasesParams purchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build();
        billingClient.queryPurchasesAsync(purchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : purchaseList) {
                        // Purchases whose signed JSON does not verify against the public key are
                        // left out of the inventory.
                        if (!verifySignature(purchase.getOriginalJson(), purchase.getSignature()))
                            continue;
                        inventory.putPurchase(purchase);
                    }
                    querySkuDetails(inventory, BillingClient.SkuType.INAPP, skus, listener);
                } else {
                    listener.onQueryResult(PURCHASES_QUERY_NAME, billingResult, inventory);
                }
            }
        });
    }

    private void querySkuDetails(final BillingInventory inventory, final String skuType, final List<String> skus /* nullable */, final QueryListener listener) {
        // Merges the inventory's SKUs of this type with the caller's and skips duplicates; for
        // example, inventory SKUs [a] and caller SKUs [a, b] give [a, b].
        List<String> skuList = new ArrayList<>();
        skuList.addAll(inventory.getSkusByType(skuType));
        if (null != skus) {
            for (String sku : skus) {
                if (!skuList.contains(sku))
                    skuList.add(sku);
            }
        }
        SkuDetailsParams querySkuDetailsParams = SkuDetailsParams.newBuilder().setType(skuType).setSkusList(skuList).build();
        billingClient.querySkuDetailsAsync(querySkuDetailsParams, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // Details are stored only on success; on failure the inventory is still passed on
                // with whatever purchases it already holds.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && null != skuDetailsList && null != inventory) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        inventory.putSkuDetails(skuDetails);
                    }
                }
                if (null != listener) {
                    listener.onQueryResult(SKU_QUERY_NAME, billingResult, inventory);
                }
            }
        });
    }

    public void launchPurchaseFlow(final Activity activity, SkuDetails skuDetails) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        // Launch the billing flow
        billingClient.launchBillingFlow(activity, flowParams);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // On success each purchase is handled and reported on its own, and the return skips the
        // trailing null-purchase notification. An OK result with a null list falls through to the
        // failure branch.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            return;
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            logDebug("Purchase canceled - Response: " + billingResult.getDebugMessage());
        } else {
            logError("Purchase failed - Response: " + billingResult.getDebugMessage());
        }
        if (null != purchaseUpdateListener) {
            purchaseUpdateListener.onPurchaseUpdated(billingResult, null);
        }
    }

    /**
     * Only purchases in the PURCHASED state reach the listener, paired with the signature check's
     * result, so a purchase can be reported with the signature error code. Pending and other
     * states are only logged.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            BillingResult billingResult = verifyPurchase(purchase);
            if (null != purchaseUpdateListener) {
                purchaseUpdateListener.onPurchaseUpdated(billingResult, purchase);
            }
        } else {
            logWarning("Warning: Purchase state is not purchased.");
        }
    }

    /**
     * The listener receives the purchase passed in here, not the token the client returns.
     */
    public void consumePurchase(final Purchase purchase, final ConsumeListener listener) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (null != listener) {
                    listener.onConsumed(billingResult, purchase);
                }
            }
        });
    }

    /**
     * Purchases that are already acknowledged are reported as OK without calling the billing
     * client.
     */
    public void acknowledgePurchase(final Purchase purchase, final PurchaseAckListener listener) {
        if (purchase.isAcknowledged()) {
            if (null != listener) {
                listener.onAcknowledged(OK_RESULT, purchase);
            }
            return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (null != listener) {
                    listener.onAcknowledged(billingResult, purchase);
                }
            }
        });
    }

    /**
     * A key the RSA factory rejects counts as a failed verification; a missing RSA or SHA1withRSA
     * algorithm still surfaces as a RuntimeException.
     */
    private boolean verifySignature(String signedData, String signature) {
        try {
            return SignatureVerifier.verify(publicKey, signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    private BillingResult verifyPurchase(Purchase purchase) {
        BillingResult billingResult;
        if (!verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
            billingResult = createResult(ERROR_SIGNATURE_CODE, "Verify purchase signature failed");
        } else {
            billingResult = OK_RESULT;
        }
        return billingResult;
    }

    private BillingResult createResult(int responseCode, String message) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(message).build();
    }

    /**
     * Debug messages are written only when debugLogging is true.
     */
    private void logDebug(String msg) {
        if (debugLogging) {
            Log.d(LOG_TAG, msg);
        }
    }

    private void logError(String msg) {
        Log.e(LOG_TAG, "In-app billing error: " + msg);
    }

    private void logWarning(String msg) {
        Log.w(LOG_TAG, "In-app billing warning: " + msg);
    }

    public interface BillingSetupListener {
        void onSetupFinished(BillingResult billingResult);
    }

    /**
     * Called once for each queryPurchases call; queryName tells which of the two stages produced
     * the result.
     */
    public interface QueryListener {
        void onQueryResult(String queryName, BillingResult billingResult, BillingInventory inventory);
    }

    public interface PurchaseUpdateListener {
        void onPurchaseUpdated(BillingResult billingResult, Purchase purchase);
    }

    public interface ConsumeListener {
        void onConsumed(BillingResult billingResult, Purchase purchase);
    }

    public interface PurchaseAckListener {
        void onAcknowledged(BillingResult billingResult, Purchase purchase);
    }
}
