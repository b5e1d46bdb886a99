/*
 * Records events as debug log lines and gates purchase events on an RSA check of Play's signature.
 * customEvent writes "name values" under TAG. validateAndTrackInAppPurchase verifies the purchase
 * data against the given key, then builds a JSON event and passes it to customEvent. Any missing
 * input, decoding error or failed check logs an error instead and records nothing.
 */
package com.solnevik.statistics;

import android.text.TextUtils;
import android.util.Base64;

import com.solnevik.core.utils.LogUtils;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Analytics: there is no analytics server, so each event is written to the log under {@link #TAG}.
 */
public class StatisticsManager {
    public static final String TAG = "StatisticsManager";

    public static void customEvent(String eventName, String eventValues) {
        LogUtils.d(TAG, eventName + " " + eventValues);
    }

    /**
     * Tracks a purchase only when Google Play's signature of its data verifies against the public key.
     */
    public static void validateAndTrackInAppPurchase(String publicKey, String signature, String purchaseData,
                                                     long price, String priceCurrencyCode, String skuType, String actId) {
        // TextUtils.isEmpty treats null and "" alike, so any absent input stops here before Base64
        // decoding or key parsing could throw.
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(purchaseData)) {
            LogUtils.e(TAG, "purchase not tracked: public key, signature or data missing");
            return;
        }
        boolean valid;
        try {
            // The key string must be Base64 of an X.509 SubjectPublicKeyInfo; bad Base64 or a
            // non-RSA key throws and is caught below.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The bytes checked must be exactly the JSON Play signed, so reformatting or
            // re-serialising purchaseData would make verification fail.
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            valid = verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            LogUtils.e(TAG, "purchase not tracked: " + e);
            return;
        }
        if (!valid) {
            LogUtils.e(TAG, "purchase not tracked: invalid signature");
            return;
        }
        // purchaseData goes in unquoted as a nested JSON object; e.g. price 990000, "USD",
        // "inapp", "act1" gives Purchase
        // {"price":990000,"currency":"USD","skuType":"inapp","actId":"act1","purchase":{...}}.
        customEvent("Purchase", "{\"price\":" + price + ",\"currency\":\"" + priceCurrencyCode
                + "\",\"skuType\":\"" + skuType + "\",\"actId\":\"" + actId + "\",\"purchase\":" + purchaseData + "}");
    }
}
