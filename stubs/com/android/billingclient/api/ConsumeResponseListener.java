/* Stand-in for the Play Billing library and the Play Store behind it (not served): see PlayStore. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
