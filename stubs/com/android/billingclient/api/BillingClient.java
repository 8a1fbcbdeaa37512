/*
 * Stand-in for the Play Billing library, which is not served: only the members this project calls.
 * The client hands each request to the store stand-in, standin.PlayStore, and answers on the main
 * thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import standin.PlayStore;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored; Play Billing's builder needs a non-null one.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing, unlike Play Billing, whose build throws IllegalArgumentException when this
         * was not called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds with a null listener too, where Play Billing throws IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Connects at once on the calling thread, where Play Billing binds to the store's service
        // asynchronously; onBillingServiceDisconnected is never called here.
        final BillingResult result = PlayStore.connect();
        ready = result.getResponseCode() == BillingResponseCode.OK;
        mainHandler.post(() -> listener.onBillingSetupFinished(result));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> purchases = new ArrayList<>();
        final BillingResult result = ready ? PlayStore.queryPurchases(params.productType, purchases) : disconnected();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        final BillingResult result = ready ? PlayStore.querySkuDetails(params.skuType, params.skusList, details) : disconnected();
        mainHandler.post(() -> listener.onSkuDetailsResponse(result, details));
    }

    /**
     * The store's answer reaches the PurchasesUpdatedListener; the result returned only says whether
     * the flow could start.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready)
            return disconnected();
        final List<Purchase> purchases = new ArrayList<>();
        final BillingResult result = PlayStore.buy(activity.getPackageName(), params.skuDetails, purchases);
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, purchases.isEmpty() ? null : purchases));
        return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final BillingResult result = ready ? PlayStore.consume(params.purchaseToken) : disconnected();
        mainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult result = ready ? PlayStore.acknowledge(params.purchaseToken) : disconnected();
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    private static BillingResult disconnected() {
        return BillingResult.newBuilder().setResponseCode(BillingResponseCode.SERVICE_DISCONNECTED).setDebugMessage("Billing service is not connected").build();
    }
}
