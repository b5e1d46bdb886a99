/*
 * Runs PayUtil under Robolectric against the in-process PlayStore and checks every outlet. These
 * are messages to the game, read from the "UnitySendMessage" log tag; events under
 * StatisticsManager.TAG; listener calls collected in callbacks; and the latest Toast. setUp resets
 * the shared PlayStore, points SolneVikSdk.PUBLIC_KEY at a generated RSA key, and builds a fresh
 * Activity and PayUtil. Purchases are JSON signed in the test, so the choice of key pair decides
 * whether tracking's signature check passes. Every read first idles the main looper, because
 * BillingClient answers through posts to it.
 */
package com.solnevik.googlepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.solnevik.core.SolneVikSdk;
import com.solnevik.statistics.StatisticsManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayUtilTest {
    /**
     * Static, so setUp generates the pair only while it is still null and later tests reuse it.
     */
    private static KeyPair keys;
    private Activity activity;
    private PayUtil payUtil;
    /**
     * Each listener call is appended as text in order, e.g. "onPaySuccess 1" or
     * "onAcknowledgePurchaseResponse t1".
     */
    private final List<String> callbacks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        if (keys == null) keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // PlayStore state is static and shared by every BillingClient, so without this reset owned
        // purchases or a pending paid flow would carry into the next test.
        PlayStore.reset();
        // The X.509 encoding matches what StatisticsManager parses, so purchases signed with keys
        // verify and ones signed with any other pair do not.
        SolneVikSdk.PUBLIC_KEY = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        payUtil = newPayUtil();
    }

    /**
     * Both listeners only record into callbacks; checkPurchasesSettlesAndTracksUnacknowledgedOnes
     * calls this again for a second PayUtil.
     */
    private PayUtil newPayUtil() {
        PayUtil util = new PayUtil();
        util.setPayCallBack(new PayCallBack() {
            @Override
            public void onPaySuccess(List<Purchase> purchases) {
                callbacks.add("onPaySuccess " + purchases.size());
            }

            @Override
            public void onAcknowledgePurchaseResponse(Purchase purchase, BillingResult billingResult) {
                callbacks.add("onAcknowledgePurchaseResponse " + purchase.getPurchaseToken());
            }

            @Override
            public void onPayFail(String msg) {
                callbacks.add("onPayFail " + msg);
            }
        });
        util.setQueryPurchasesListener(new QueryPurchasesListener() {
            @Override
            public void onSuccess(List<Purchase> purchases) {
                callbacks.add("onSuccess " + purchases.size());
            }

            @Override
            public void onNoData() {
                callbacks.add("onNoData");
            }
        });
        return util;
    }

    /** A purchase as Play would give it, signed with the test's own key pair. */
    private static Purchase purchase(String sku, String token, KeyPair signer) throws Exception {
        // purchaseState 0 counts as paid and acknowledged false starts it unacknowledged; token
        // "t1" gives orderId "GPA.t1" and purchaseToken "t1".
        String json = "{\"orderId\":\"GPA." + token + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":0,\"acknowledged\":false}";
        // The exact UTF-8 JSON bytes are signed with SHA1withRSA, the scheme StatisticsManager
        // verifies.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(json.getBytes(StandardCharsets.UTF_8));
        return new Purchase(json, Base64.getEncoder().encodeToString(signature.sign()));
    }

    private static List<String> log(String tag) {
        // Runs everything BillingClient posted, so the logs include the game messages and events
        // that its callbacks produce.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        // ShadowLog keeps every entry of the test, so each read returns the earlier messages too
        // and counts only grow.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    private static List<String> toGame() {
        List<String> messages = new ArrayList<>();
        // Drops the "PottingMobile:" prefix, leaving e.g. "internalPayResult--1".
        for (String msg : log("UnitySendMessage")) messages.add(msg.replaceFirst("^PottingMobile:", ""));
        return messages;
    }

    private static boolean tracked(Purchase purchase) {
        for (String event : log(StatisticsManager.TAG)) {
            // A purchase counts as tracked when some "Purchase " event holds its original JSON
            // verbatim.
            if (event.startsWith("Purchase ") && event.contains(purchase.getOriginalJson())) return true;
        }
        return false;
    }

    @Test
    public void paidInappIsConsumedAcknowledgedAndTracked() throws Exception {
        Purchase paid = purchase("coins_100", "t1", keys);
        // Only the next billing flow is paid; without this, PlayStore ends the flow USER_CANCELED.
        PlayStore.payNextFlow(paid);
        payUtil.InternalPay(activity, "coins_100", "inapp", "act1");

        assertTrue(toGame().contains("internalPayResult--1"));
        assertTrue(toGame().contains("acknowledgePurchase--" + paid.getOriginalJson()));
        assertTrue(callbacks.contains("onPaySuccess 1"));
        assertTrue(callbacks.contains("onAcknowledgePurchaseResponse t1"));
        assertTrue(tracked(paid));
        // The expected event fixes 990000 as the price and USD as the currency for coins_100.
        assertTrue(log(StatisticsManager.TAG).contains("Purchase {\"price\":990000,\"currency\":\"USD\",\"skuType\":\"inapp\","
                + "\"actId\":\"act1\",\"purchase\":" + paid.getOriginalJson() + "}"));
        // "Purchase--" with nothing after it shows that consumption removed the item from
        // PlayStore's owned inapp purchases.
        payUtil.queryPurchases(activity, "inapp");
        assertTrue("consumed", toGame().contains("Purchase--"));
    }

    @Test
    public void paidSubsIsAcknowledgedAndAWrongSignatureIsNotTracked() throws Exception {
        // Signed by a fresh key pair, so acknowledgement still happens but the signature check
        // refuses tracking.
        Purchase paid = purchase("vip_month", "s1", KeyPairGenerator.getInstance("RSA").generateKeyPair());
        PlayStore.payNextFlow(paid);
        // The overload taking account and profile ids as well.
        payUtil.InternalPay(activity, "vip_month", "subs", "act1", "account", "profile");

        assertTrue(toGame().contains("internalPayResult--1"));
        assertTrue(toGame().contains("acknowledgePurchase--" + paid.getOriginalJson()));
        assertTrue(callbacks.contains("onAcknowledgePurchaseResponse s1"));
        assertTrue(paid.isAcknowledged());
        assertFalse(tracked(paid));
        assertTrue(log(StatisticsManager.TAG).contains("purchase not tracked: invalid signature"));
    }

    @Test
    public void unpaidFlowEndsCancelled() {
        payUtil.InternalPay(activity, "coins_100", "inapp", "act1");

        // PlayStore answers USER_CANCELED (1), yet the game and onPayFail are expected to get "2",
        // with the user_cancel Toast and a PayFail event.
        assertEquals("internalPayResult--2", toGame().get(0));
        assertEquals(List.of("onPayFail 2"), callbacks);
        assertEquals(activity.getString(R.string.user_cancel), ShadowToast.getTextOfLatestToast());
        assertTrue(log(StatisticsManager.TAG).contains("PayFail {\"projectId\":\"coins_100\",\"errorMsg\":\"2\"}"));
    }

    @Test
    public void ownedItemIsRefusedThenSettled() throws Exception {
        Purchase owned = purchase("coins_100", "o1", keys);
        // Buying a SKU already owned makes PlayStore answer ITEM_ALREADY_OWNED (7).
        PlayStore.addOwnedPurchase(owned);
        payUtil.InternalPay(activity, "coins_100", "inapp", "act1");

        // The refusal reaches the game as result 0 and is followed by a check of inapp purchases,
        // which settles and tracks the owned one.
        assertEquals(List.of("internalPayResult--0", "CheckPurchase--inapp"), toGame());
        assertEquals("ITEM_ALREADY_OWNED", ShadowToast.getTextOfLatestToast());
        assertTrue(tracked(owned));
    }

    @Test
    public void unknownOrEmptySkuIsNotSold() {
        // A SKU absent from the catalogue yields no details, and the test expects result 0 and
        // onPayFail "0".
        payUtil.InternalPay(activity, "no_such_item", "inapp", "act1");
        assertEquals(List.of("internalPayResult--0"), toGame());
        assertEquals(List.of("onPayFail 0"), callbacks);

        payUtil.InternalPay(activity, "", "inapp", "act1");
        // Because logs accumulate, size 1 means an empty SKU added no game message and no
        // callback.
        assertEquals(1, toGame().size());
        assertEquals(1, callbacks.size());
    }

    @Test
    public void queryPurchasesReportsOwnedOnesAndHandlesThem() throws Exception {
        payUtil.queryPurchases(activity, "subs");
        // With nothing owned the game still gets the "Purchase--" prefix, and the listener gets
        // onNoData instead of onSuccess.
        assertEquals(List.of("Purchase--"), toGame());
        assertEquals(List.of("onNoData"), callbacks);

        Purchase owned = purchase("vip_month", "q1", keys);
        PlayStore.addOwnedPurchase(owned);
        payUtil.queryPurchases(activity, "subs");
        // The expected array holds each original JSON as a quoted string element, not as a nested
        // object.
        assertTrue(toGame().contains("Purchase--" + new JSONArray(List.of(owned.getOriginalJson()))));
        assertTrue(callbacks.contains("onSuccess 1"));
        assertTrue(toGame().contains("acknowledgePurchase--" + owned.getOriginalJson()));
        assertTrue(tracked(owned));
    }

    @Test
    public void queryHistoryPurchasesListsRecordsOfTheType() throws Exception {
        payUtil.queryHistoryPurchases(activity, "inapp");
        assertEquals(List.of("HistoryPurchase--"), toGame());
        Purchase owned = purchase("coins_100", "h1", keys);
        PlayStore.addOwnedPurchase(owned);
        payUtil.queryHistoryPurchases(activity, "subs");
        payUtil.queryHistoryPurchases(activity, "inapp");

        // The owned inapp purchase is absent from the subs history; inapp history lists records as
        // raw JSON objects inside brackets, unlike queryPurchases.
        assertEquals(List.of("HistoryPurchase--", "HistoryPurchase--", "HistoryPurchase--[" + owned.getOriginalJson() + "]"),
                toGame());
    }

    @Test
    public void checkPurchasesSettlesAndTracksUnacknowledgedOnes() throws Exception {
        Purchase owned = purchase("vip_month", "c1", keys);
        PlayStore.addOwnedPurchase(owned);
        newPayUtil().checkPurchases(activity, "subs");

        assertEquals(List.of("CheckPurchase--subs"), toGame());
        // The purchase began unacknowledged, so this shows checkPurchases acknowledged it in
        // PlayStore.
        assertTrue(owned.isAcknowledged());
        assertTrue(tracked(owned));
    }

    @Test
    public void querySkuDetailSendsAndSavesBothTypes() {
        // SKUs arrive as a JSON array string covering both types; the details sent to the game
        // must equal the "SkuDetail" preference saved.
        payUtil.querySkuDetail(activity, "[\"coins_100\",\"vip_month\"]");
        String details = toGame().get(0).replaceFirst("^SkuDetail--", "");
        assertTrue(details.contains("\"productId\":\"coins_100\"") && details.contains("\"productId\":\"vip_month\""));
        assertEquals(details, activity.getSharedPreferences(SPUtils.NAME, Context.MODE_PRIVATE).getString("SkuDetail", null));

        payUtil.querySkuDetail(activity, "");
        // An empty SKU string still sends the prefix, with no details after it.
        assertEquals("SkuDetail--", toGame().get(1));
    }

    @Test
    public void sendEventReachesStatistics() {
        // Expects the event as one "name values" line under StatisticsManager.TAG.
        PayUtil.sendEvent("Launch", "{\"level\":3}");
        assertEquals(List.of("Launch {\"level\":3}"), log(StatisticsManager.TAG));
    }
}
