/*
 * Receives a purchase query's result: a purchase list, or no data.
 */
package com.solnevik.googlepay;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface QueryPurchasesListener {
    void onSuccess(List<Purchase> purchases);
    void onNoData();
}
