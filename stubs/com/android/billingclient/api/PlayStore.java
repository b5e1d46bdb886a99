/*
 * Stand-in for the Play Store behind the Play Billing library, which is not served: one in-process store that
 * every BillingClient shares. Its catalogue of SKU details is read from the JSON file named by the system
 * property billing.catalog (stubs/catalog.json by default); it holds the owned purchases and the history.
 * It answers unpaid: a billing flow ends USER_CANCELED unless a test's own call to payNextFlow gave the purchase.
 */
package com.android.billingclient.api;

import org.json.JSONArray;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class PlayStore {
    private static List<SkuDetails> catalog;
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<Purchase> history = new ArrayList<>();
    private static Purchase nextPaid;

    private PlayStore() {
    }

    /** For tests: the next billing flow is paid with this purchase. */
    public static synchronized void payNextFlow(Purchase purchase) {
        nextPaid = purchase;
    }

    /** For tests: the user owns this purchase, as if bought earlier. */
    public static synchronized void addOwnedPurchase(Purchase purchase) {
        owned.add(purchase);
        history.add(purchase);
    }

    /** For tests: nothing owned, no history, the catalogue read again. */
    public static synchronized void reset() {
        catalog = null;
        owned.clear();
        history.clear();
        nextPaid = null;
    }

    private static List<SkuDetails> catalog() {
        if (catalog == null) {
            String file = System.getProperty("billing.catalog", "stubs/catalog.json");
            try {
                JSONArray items = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
                catalog = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    catalog.add(new SkuDetails(items.getJSONObject(i).toString()));
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot read the catalogue " + file, e);
            }
        }
        return catalog;
    }

    private static String typeOf(String sku) {
        for (SkuDetails details : catalog()) {
            if (details.getSku().equals(sku)) return details.getType();
        }
        return null;
    }

    static synchronized List<SkuDetails> skuDetails(List<String> skus, String type) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : catalog()) {
            if (details.getType().equals(type) && skus.contains(details.getSku())) found.add(details);
        }
        return found;
    }

    private static List<Purchase> ofType(List<Purchase> purchases, String type) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (type.equals(typeOf(purchase.getSkus().get(0)))) found.add(purchase);
        }
        return found;
    }

    static synchronized List<Purchase> owned(String type) {
        return ofType(owned, type);
    }

    static synchronized List<PurchaseHistoryRecord> history(String type) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : ofType(history, type)) records.add(new PurchaseHistoryRecord(purchase.getOriginalJson()));
        return records;
    }

    static synchronized int buy(String sku, List<Purchase> bought) {
        for (Purchase purchase : owned) {
            if (purchase.getSkus().contains(sku)) return BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
        }
        if (nextPaid == null) return BillingClient.BillingResponseCode.USER_CANCELED;
        addOwnedPurchase(nextPaid);
        bought.add(nextPaid);
        nextPaid = null;
        return BillingClient.BillingResponseCode.OK;
    }

    static synchronized int consume(String purchaseToken) {
        Purchase purchase = find(purchaseToken);
        if (purchase == null) return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        owned.remove(purchase);
        return BillingClient.BillingResponseCode.OK;
    }

    static synchronized int acknowledge(String purchaseToken) {
        Purchase purchase = find(purchaseToken);
        if (purchase == null) return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        purchase.acknowledged = true;
        return BillingClient.BillingResponseCode.OK;
    }

    private static Purchase find(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) return purchase;
        }
        return null;
    }
}
