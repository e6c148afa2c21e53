// Stand-in for Google Play's billing library, not the real client (see README.md).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int resultCode);

    void onBillingServiceDisconnected();
}
