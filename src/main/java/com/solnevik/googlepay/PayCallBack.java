/*
 * Callback contract reporting a payment flow's outcome: purchases on success, an acknowledgement
 * result, or a failure message.
 */
package com.solnevik.googlepay;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PayCallBack {

     void onPaySuccess(List<Purchase> purchases);

    void onAcknowledgePurchaseResponse(Purchase purchase, BillingResult billingResult);

    void onPayFail(String msg);
}
