/* Stand-in for the Play Billing library and the Play Store behind it (not served): see PlayStore. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
