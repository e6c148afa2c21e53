// Stand-in for Google Play's billing library, not the real client (see README.md).
// It sells what the catalogue file (system property billing.catalog) lists and answers unpaid,
// unless a test sets paid; purchases are kept in the app's own preferences.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class BillingClient {

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
    }

    public interface SkuType {
        String SUBS = "subs";
    }

    /** Whether the store takes payment; only tests set it. */
    public static boolean paid = false;

    private final PurchasesUpdatedListener listener;
    private final SharedPreferences purchases;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.listener = listener;
        this.purchases = context.getSharedPreferences("billing_purchases", Context.MODE_PRIVATE);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /**
     * This never connects to a store: setup always reports OK on the next main-loop turn, and
     * onBillingServiceDisconnected is never called, unlike the Play billing service.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainThread.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        for (String sku : purchases.getStringSet(skuType, Collections.emptySet())) {
            list.add(new Purchase(sku));
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        Properties catalog = new Properties();
        // Prices come from a properties file rather than Google Play; an unreadable file answers
        // SERVICE_UNAVAILABLE with a null list.
        try (InputStream in = new FileInputStream(System.getProperty("billing.catalog", "stubs/billing.properties"))) {
            catalog.load(in);
        } catch (IOException e) {
            mainThread.post(() -> detailsListener.onSkuDetailsResponse(BillingResponse.SERVICE_UNAVAILABLE, null));
            return;
        }
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            if (catalog.containsKey(sku)) {
                details.add(new SkuDetails(sku, catalog.getProperty(sku), params.getType()));
            }
        }
        mainThread.post(() -> detailsListener.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    /**
     * No purchase screen is shown: unless paid is set, this answers USER_CANCELED; otherwise it
     * records the SKU in preferences and reports it bought.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!paid) {
            mainThread.post(() -> listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
            return BillingResponse.USER_CANCELED;
        }
        SkuDetails bought = params.getSkuDetails();
        Set<String> skus = new HashSet<>(purchases.getStringSet(bought.getType(), Collections.emptySet()));
        skus.add(bought.getSku());
        purchases.edit().putStringSet(bought.getType(), skus).commit();
        final List<Purchase> made = Collections.singletonList(new Purchase(bought.getSku()));
        mainThread.post(() -> listener.onPurchasesUpdated(BillingResponse.OK, made));
        return BillingResponse.OK;
    }
}
