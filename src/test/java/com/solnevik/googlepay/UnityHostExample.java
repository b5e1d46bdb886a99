package com.solnevik.googlepay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the Unity game's part (Unity is not served here): creates an Activity and a PayUtil, then calls the
 * PayUtil method named by -Dcall with the Activity first (when it takes one) and the words of -Dargs after it,
 * by reflection, as Unity's AndroidJavaObject.Call does. "" stands for an empty argument. It prints the
 * messages to the game and the events (the log), the callbacks, and the Toast shown.
 * mvn -q test -Dtest=UnityHostExample -Dcall=InternalPay -Dargs="coins_100 inapp act1"
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PayUtil payUtil = new PayUtil();
        payUtil.setPayCallBack(new PayCallBack() {
            @Override
            public void onPaySuccess(List<Purchase> purchases) {
                System.out.println("onPaySuccess " + purchases.size() + " purchase(s)");
            }

            @Override
            public void onAcknowledgePurchaseResponse(Purchase purchase, BillingResult billingResult) {
                System.out.println("onAcknowledgePurchaseResponse " + purchase.getOriginalJson());
            }

            @Override
            public void onPayFail(String msg) {
                System.out.println("onPayFail " + msg);
            }
        });
        payUtil.setQueryPurchasesListener(new QueryPurchasesListener() {
            @Override
            public void onSuccess(List<Purchase> purchases) {
                System.out.println("onSuccess " + purchases.size() + " purchase(s)");
            }

            @Override
            public void onNoData() {
                System.out.println("onNoData");
            }
        });

        String call = System.getProperty("call", "querySkuDetail");
        List<String> args = new ArrayList<>();
        for (String arg : System.getProperty("args", "").trim().split("\\s+")) {
            if (!arg.isEmpty()) args.add(arg.equals("\"\"") ? "" : arg);
        }
        for (Method method : PayUtil.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            int first = types.length > 0 && types[0] == Activity.class ? 1 : 0;
            if (!method.getName().equals(call) || types.length != args.size() + first) continue;
            Object[] values = new Object[types.length];
            if (first == 1) values[0] = activity;
            for (int i = first; i < types.length; i++) {
                String arg = args.get(i - first);
                values[i] = types[i] == long.class ? (Object) Long.parseLong(arg) : arg;
            }
            method.invoke(payUtil, values);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        throw new IllegalArgumentException("PayUtil has no " + call + " taking " + args.size() + " argument(s)");
    }
}
