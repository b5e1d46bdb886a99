/*
 * Wraps the Play Billing client to buy products, finish owned purchases, read purchase history and
 * fetch product details, reporting each outcome to a Unity object through
 * UnityPlayerBridge.sendMsg and, where set, to a PayCallBack or QueryPurchasesListener. Each
 * billing entry point builds a new BillingClient, stores it in the shared billingClient field,
 * connects, and does its work inside the setup callback. Purchases started by InternalPay come
 * back through purchasesUpdatedListener, which passes them to handlePurchase; that method
 * acknowledges subscriptions or consumes one-time items and then calls trackPurchase, which opens
 * yet another client to look up the price for the statistics module. The activity, sku id, sku
 * type and actId fields are written by the entry points and read later by these callbacks, so they
 * always hold the values of the most recent call.
 */
package com.solnevik.googlepay;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnevik.core.SolneVikSdk;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.statistics.StatisticsManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PayUtil {
    /**
     * Shared by every flow and replaced by each entry point and by trackPurchase; callbacks and
     * endConnect read the field when they run, so they act on whichever client was stored last.
     */
    private BillingClient billingClient;
    private Activity activity;
    /**
     * Result codes sent as the message body of "internalPayResult" and passed to
     * PayCallBack.onPayFail; NO_SERVICE is used only when billing setup fails.
     */
    private static final String NO_SERVICE = "-1";
    private static final String OK = "1";
    private static final String ERROR = "0";
    private static final String USER_CANCEL = "2";
    private static final String ITEM_UNAVAILABLE = "3";
    private static final String ITEM_ALREADY_OWNED = "4";
    /**
     * Used both as the Unity method name for product details and as the key under which
     * querySkuDetail caches them through SPUtils.
     */
    private static final String SKU_DETAIL = "SkuDetail";
    /**
     * Name of the Unity object that receives every sendMsg call in this class.
     */
    private static final String UNITY_OBJECT = "PottingMobile";
    /**
     * Product type strings passed to the Billing library; handlePurchase and handleCheckPurchase
     * compare against them to choose between consuming and acknowledging.
     */
    public static final String INAPP = "inapp";
    public static final String SUBS = "subs";

    /**
     * Set by InternalPay and read by purchasesUpdatedListener: the id goes into PayFail events and
     * the type decides how a completed purchase is finished.
     */
    private String mSkuId;
    private String mSkuType;

    private QueryPurchasesListener mQueryPurchasesListener;
    private static final String TAG = PayUtil.class.getSimpleName();


    /**
     * A null argument is ignored, so a callback once set cannot be cleared through this method.
     */
    public void setPayCallBack(PayCallBack payCallBack) {
        if (payCallBack != null)
            mPayCallBack = payCallBack;
    }

    /**
     * Unlike setPayCallBack this accepts null, which turns off the notifications from
     * queryPurchases.
     */
    public void setQueryPurchasesListener(QueryPurchasesListener queryPurchasesListener) {
        mQueryPurchasesListener = queryPurchasesListener;
    }

    private PayCallBack mPayCallBack;

    /**
     * Stays empty until InternalPay passes its input checks; trackPurchase forwards it to the
     * statistics validation.
     */
    private String actId = "";


    /**
     * Uses "solnevik" as both the account and profile identifier given to the purchase flow.
     */
    public void InternalPay(Activity activity, String skuId, String skuType, String acId) {
        InternalPay(activity, skuId, skuType, acId, "solnevik", "solnevik");
    }

    /**
     * Logs the outcome and reports whether a Toast can be shown on the activity.
     */
    private boolean isNotNullActivity(Activity activity) {

        if (activity == null) {
            LogUtils.e("activity is null");
            return false;
        }
        Log.d("SolneVik", "activity is not null");
        return true;
    }

    /**
     * Stores the inputs, replaces any previous client, connects, and once setup succeeds launches
     * the purchase through launchBillingFlow; the final result arrives later in
     * purchasesUpdatedListener, not from this method. skuId and skuType must be non-null because
     * isEmpty is called on them.
     */
    public void InternalPay(Activity con, String skuId, String skuType, String acId, String accountId, String profileId) {
        activity = con;
        // An empty sku id or type returns without any Unity message or callback, so the caller
        // hears nothing.
        if (activity == null || skuId.isEmpty() || skuType.isEmpty()) {
            LogUtils.e("PayUtil", "初始化参数异常");
            return;
        }
        actId = acId;
        isNotNullActivity(activity);
        mSkuId = skuId;
        mSkuType = skuType;
        // Closes the earlier client, if it is still ready, before the field is overwritten.
        if (billingClient != null) endConnect("InternalPay billingClient=null");
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();


        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The feature check only logs; the purchase flow is launched whether or not it
                    // passes.
                    BillingResult featureResult =
                            billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
                    if (featureResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Google Play client supports product details.
                        Log.d(TAG, "Device supports product details");
                    } else {
                        // Google Play client doesn't support product details.
                        Log.e(TAG, "Device does not support product details");
                    }
                    launchBillingFlow(skuId, skuType, accountId, profileId);

                } else {
                    LogUtils.e(TAG, billingResult.getDebugMessage());
                    // Any setup failure is reported as NO_SERVICE ("-1") both to Unity and to the
                    // callback.
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "internalPayResult", NO_SERVICE);
                    if (mPayCallBack != null)
                        mPayCallBack.onPayFail(NO_SERVICE);
                }

            }

            // No reconnection is attempted when the service drops.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // Runs right after startConnection returns, before setup completes, so the CallPay event
        // is recorded even when setup later fails.
        sendEvent("CallPay", "{\"projectId\":\"" + skuId + "\"}");
    }

    /**
     * Finishes owned purchases that are not yet acknowledged, as after ITEM_ALREADY_OWNED; the
     * setup result is not checked before querying.
     */
    public void checkPurchases(final Activity activity, final String skuType) {
        this.activity = activity;
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType(skuType)
                                .build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(@NonNull BillingResult result,
                                                                 @NonNull List<Purchase> list) {
                                LogUtils.d(TAG, list.toString());
                                // When the list is present, each unacknowledged purchase is passed
                                // on and the connection is left open; endConnect runs only for a
                                // null list.
                                if (list != null) {
                                    for (int i = 0; i < list.size(); i++) {
                                        if (!list.get(i).isAcknowledged()) {
                                            handleCheckPurchase(skuType, list.get(i));
                                        }
                                    }
                                } else {
                                    endConnect("checkPurchases");
                                }
                            }
                        }
                );
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    // 查询所属商品信息
    public void queryPurchases(final Activity con, final String skuType) {
        activity = con;
        LogUtils.e("st queryPurchases");

        // The previous client is overwritten here without being closed first.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType(skuType)
                                .build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(@NonNull BillingResult result,
                                                                 @NonNull List<Purchase> list) {
                                LogUtils.e("onQueryPurchasesResponse");
                                List<String> jsonList = new ArrayList<>();
                                // Each owned purchase is also passed to handlePurchase, which
                                // consumes or acknowledges those that are PURCHASED and not yet
                                // acknowledged, before Unity gets the list.
                                if (list != null && list.size() > 0) {
                                    for (int i = 0; i < list.size(); i++) {
                                        jsonList.add(list.get(i).getOriginalJson());
                                        LogUtils.e("for queryPurchases");
                                        handlePurchase(skuType, list.get(i));
                                    }
                                    // JSONArray wraps each raw JSON string as a quoted string
                                    // element, e.g. {"a":1} becomes ["{\"a\":1}"], unlike
                                    // listToJson which splices objects in unquoted.
                                    JSONArray jsonArray = new JSONArray(jsonList);
                                    LogUtils.d(TAG, jsonArray.toString());
                                    LogUtils.e("sendMsg Purchase");
                                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "Purchase", jsonArray.toString());
                                    LogUtils.e("sendMsg Purchase end");
                                    if (mQueryPurchasesListener != null) {
                                        mQueryPurchasesListener.onSuccess(list);
                                    }
                                } else {
                                    // An empty or null result notifies onNoData, sends an empty
                                    // "Purchase" message and closes the connection.
                                    if (mQueryPurchasesListener != null) {
                                        mQueryPurchasesListener.onNoData();
                                    }
                                    LogUtils.e("sendMsg Purchase");
                                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "Purchase", "");
                                    LogUtils.e("sendMsg Purchase end");
                                    endConnect("queryPurchases null");
                                }
                            }
                        }
                );
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    // 历史购买信息
    public void queryHistoryPurchases(Activity activity, final String skuType) {
        // Unlike the other entry points, this does not store the activity in the field.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                billingClient.queryPurchaseHistoryAsync(skuType, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult,
                                                          @Nullable List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                        List<String> jsonList = new ArrayList<>();
                        // listToJson returns "" for an empty list, so an empty history and a null
                        // one both reach Unity as "".
                        if (purchaseHistoryRecordList != null) {
                            for (int i = 0; i < purchaseHistoryRecordList.size(); i++) {
                                jsonList.add(purchaseHistoryRecordList.get(i).getOriginalJson());
                            }
                            String json = listToJson(jsonList);
                            LogUtils.d(TAG, json);
                            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "HistoryPurchase", json);
                        } else {
                            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "HistoryPurchase", "");
                        }
                    }
                });
                // Called right after the async history query is queued, before its response
                // arrives.
                endConnect("queryHistoryPurchases");
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

    }

    // 查询商品详情
    public void querySkuDetail(Activity con, String skuIdJson) {
        activity = con;
        // A null activity or empty id string still sends an empty SkuDetail message so Unity gets
        // an answer.
        if (activity == null) {
            LogUtils.e("PayUtil", "初始化参数异常");
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, SKU_DETAIL, "");
            return;
        }
        if (TextUtils.isEmpty(skuIdJson)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, SKU_DETAIL, "");
            LogUtils.e("PayUtil", "查询ID不能为空");
            return;
        }
        // skuIdJson must be a JSON array of strings such as ["coin_100","vip"]; a parse error from
        // Gson propagates out of this method.
        List<String> skuIds = new Gson().fromJson(skuIdJson, new TypeToken<List<String>>() {
        }.getType());
        // Collects details from both the in-app and subscription queries; the second query runs
        // only inside the first one's callback, so the list is never filled by two callbacks at
        // once.
        List<String> list = new ArrayList<>();
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // If setup fails nothing is sent, so Unity receives no SkuDetail message for this
                // call.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    SkuDetailsParams.Builder params = SkuDetailsParams
                            .newBuilder();
                    // The same ids are queried as INAPP first and then as SUBS with the same
                    // builder, so each id shows up only in the query matching its type.
                    params.setSkusList(skuIds).setType(INAPP);
                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                                 @Nullable List<SkuDetails> skuDetailsList) {
                                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                        for (SkuDetails skuDetails : skuDetailsList) {
                                            list.add(skuDetails.getOriginalJson());
                                        }
                                    }
                                    // Runs whatever the INAPP result was, so a failed first query
                                    // still produces a message with the subscription details.
                                    params.setSkusList(skuIds).setType(SUBS);
                                    billingClient.querySkuDetailsAsync(params.build(),
                                            new SkuDetailsResponseListener() {
                                                @Override
                                                public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                                                 @Nullable List<SkuDetails> skuDetailsList) {
                                                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                                        for (SkuDetails skuDetails : skuDetailsList) {
                                                            list.add(skuDetails.getOriginalJson());
                                                        }
                                                    }
                                                    // Two details give "[{...},{...}]"; when neither
                                                    // query returned anything the message body is "".
                                                    String json = listToJson(list);
                                                    LogUtils.d("SKU", json);
                                                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, SKU_DETAIL, json);
                                                    // Caches the combined JSON through SPUtils under the
                                                    // SkuDetail key.
                                                    new SPUtils(activity).putString(SKU_DETAIL, json);
                                                    endConnect("querySkuDetail");
                                                }
                                            });
                                }
                            });
                }

            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    //购买PurchasesUpdatedListener
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            // Receives the outcome of launchBillingFlow; an OK result with purchases reports "1"
            // and finishes each purchase using mSkuType from the last InternalPay call.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                // Success is reported before the purchase is consumed or acknowledged; completion
                // comes later as the "acknowledgePurchase" message.
                UnityPlayerBridge.sendMsg(UNITY_OBJECT, "internalPayResult", OK);
                if (mPayCallBack != null) {
                    mPayCallBack.onPaySuccess(purchases);
                }
                for (Purchase purchase : purchases) {
                    LogUtils.e("onPurchasesUpdated");
                    handlePurchase(mSkuType, purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // User canceled the purchase
                UnityPlayerBridge.sendMsg(UNITY_OBJECT, "internalPayResult", USER_CANCEL);
                if (mPayCallBack != null)
                    mPayCallBack.onPayFail(USER_CANCEL);
                // A Toast is shown only when an activity is available.
                if (isNotNullActivity(activity))
                    Toast.makeText(activity, activity.getString(R.string.user_cancel), Toast.LENGTH_LONG).show();
                endConnect("onPurchasesUpdated--USER_CANCELED");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("projectId", mSkuId);
                jsonObject.put("errorMsg", USER_CANCEL);
                sendEvent("PayFail", jsonObject.toJSONString());
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                // An already-owned item reports ERROR ("0"), not ITEM_ALREADY_OWNED.
                UnityPlayerBridge.sendMsg(UNITY_OBJECT, "internalPayResult", ERROR);
                LogUtils.e("ResponseCode:" + billingResult.getResponseCode());
                if (mPayCallBack != null)
                    mPayCallBack.onPayFail(ERROR);
                if (isNotNullActivity(activity))
                    Toast.makeText(activity, "ITEM_ALREADY_OWNED", Toast.LENGTH_LONG).show();
                endConnect("onPurchasesUpdated--ITEM_ALREADY_OWNED");
                // Opens a new connection with the same activity and type to finish the owned
                // purchase; for INAPP this consumes it.
                checkPurchases(activity, mSkuType);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("projectId", mSkuId);
                jsonObject.put("errorMsg", ERROR);
                sendEvent("PayFail", jsonObject.toJSONString());
            } else {
                // Every other code, including OK with a null purchase list, is reported as ERROR
                // ("0").
                UnityPlayerBridge.sendMsg(UNITY_OBJECT, "internalPayResult", ERROR);
                LogUtils.e("ResponseCode:" + billingResult.getResponseCode());
                if (mPayCallBack != null)
                    mPayCallBack.onPayFail(ERROR);
                if (isNotNullActivity(activity))
                    Toast.makeText(activity, activity.getString(R.string.pay_error), Toast.LENGTH_LONG).show();
                endConnect("onPurchasesUpdated--PayFail");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("projectId", mSkuId);
                jsonObject.put("errorMsg", ERROR);
                sendEvent("PayFail", jsonObject.toJSONString());
            }
        }
    };

    //发起支付流程
    private void launchBillingFlow(String skuId, String skuType, String accountId, String profileId) {
        // Fetches details for the single requested id, since the purchase flow needs a SkuDetails
        // object, and launches on the activity stored by InternalPay.
        List<String> skuList = new ArrayList<>();
        skuList.add(skuId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(skuType);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                     @Nullable List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                // Only the detail whose id equals skuId starts the flow; if none
                                // matches, nothing is reported to Unity or the callback.
                                if (skuDetails.getSku().equals(skuId)) {
                                    BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .setObfuscatedAccountId(accountId)
                                            .setObfuscatedProfileId(profileId)
                                            .build();
                                    billingClient.launchBillingFlow(activity, purchaseParams);
                                }
                            }
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "internalPayResult", ITEM_ALREADY_OWNED);
                            if (mPayCallBack != null)
                                mPayCallBack.onPayFail(ITEM_ALREADY_OWNED);
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("projectId", skuId);
                            jsonObject.put("errorMsg", ITEM_ALREADY_OWNED);
                            sendEvent("PayFail", jsonObject.toJSONString());
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "internalPayResult", ITEM_UNAVAILABLE);
                            if (mPayCallBack != null)
                                mPayCallBack.onPayFail(ITEM_UNAVAILABLE);
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("projectId", skuId);
                            jsonObject.put("errorMsg", ITEM_UNAVAILABLE);
                            sendEvent("PayFail", jsonObject.toJSONString());
                        } else {
                            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "internalPayResult", ERROR);
                            LogUtils.e("ResponseCode:" + billingResult.getResponseCode());
                            if (mPayCallBack != null)
                                mPayCallBack.onPayFail(ERROR);
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("projectId", skuId);
                            jsonObject.put("errorMsg", ERROR);
                            sendEvent("PayFail", jsonObject.toJSONString());
                        }
                    }
                });
    }

    //处理支付消息
    private void handlePurchase(String skuType, Purchase purchase) {
        // A purchase that is not PURCHASED, such as a pending one, closes the connection and is
        // left unfinished.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            endConnect("handlePurchase getPurchaseState");
            return;
        }
        // Acknowledge the purchase if it hasn't already been acknowledged.
        if (purchase.isAcknowledged()) {
            // Already acknowledged purchases need no further step, so the connection is closed and
            // nothing is reported.
            endConnect("handlePurchase !isAcknowledged");
            return;
        }
        // An empty type closes the connection, but control still falls through to the success
        // event below; a type other than INAPP or SUBS also reaches it without consuming or
        // acknowledging.
        if (TextUtils.isEmpty(skuType)) {
            endConnect("handlePurchase skuType");
        } else {
            if (skuType.equals(SUBS)) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // On OK the callback, the "acknowledgePurchase" message and price tracking follow;
                // a failed acknowledgement is not reported anywhere.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (mPayCallBack != null) {
                                mPayCallBack.onAcknowledgePurchaseResponse(purchase, billingResult);
                            }
                            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "acknowledgePurchase", purchase.getOriginalJson());
                            LogUtils.d("pay", purchase.getOriginalJson());
                            trackPurchase(purchase, SUBS);
                        }
                    }
                });
            } else if (skuType.equals(INAPP)) {
                // One-time items are consumed rather than acknowledged; consuming also counts as
                // acknowledgement in Play Billing and lets the item be bought again.
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (mPayCallBack != null)
                                mPayCallBack.onAcknowledgePurchaseResponse(purchase, billingResult);
                            LogUtils.d("pay", purchase.getOriginalJson());
                            trackPurchase(purchase, INAPP);
                            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "acknowledgePurchase", purchase.getOriginalJson());
                        }
                    }
                };

                billingClient.consumeAsync(consumeParams, listener);
            }
        }

        // Sent once the consume or acknowledge request is queued, before its result;
        // getSkus().toString() yields e.g. "[coin_100]", brackets included, as the projectId
        // value.
        sendEvent("youloftpaysuccess", "{\"projectId\":\"" + purchase.getSkus().toString() + "\"}");
    }

    /**
     * Closes only a ready client, and the one currently in the field, which may belong to a later
     * call; the field must already hold a client.
     */
    private void endConnect(String from) {
        LogUtils.e("endConnect " + from);
        if (billingClient.isReady()) {
            billingClient.endConnection();
            LogUtils.e("endConnect end " + from);
        }
    }

    /**
     * Opens its own connection, looks up the purchase's product details of the given type and
     * passes each price to validateAndTrackInAppPurchase before closing. The null checks only log;
     * building still proceeds with the stored activity.
     */
    private void trackPurchase(Purchase purchase, String type) {
        if (activity == null)
            LogUtils.e("activity null");
        if (purchasesUpdatedListener == null)
            LogUtils.e("purchasesUpdatedListener null");
        // Overwriting the field means endConnect calls still pending from the calling flow will
        // act on this client instead.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    // Exactly one branch runs for INAPP or SUBS; any other type queries nothing
                    // and leaves this connection open.
                    if (type.equals(INAPP)) {
                        params.setSkusList(purchase.getSkus()).setType(INAPP);
                        billingClient.querySkuDetailsAsync(params.build(),
                                new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                                     @Nullable List<SkuDetails> skuDetailsList) {
                                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                            for (SkuDetails skuDetails : skuDetailsList) {
                                                // The price is passed in micros, e.g. 0.99 USD
                                                // arrives as 990000 with currency code "USD".
                                                validateAndTrackInAppPurchase(actId, SolneVikSdk.PUBLIC_KEY,
                                                        purchase.getSignature(), purchase.getOriginalJson(),
                                                        skuDetails.getPriceAmountMicros(), skuDetails.getPriceCurrencyCode(),
                                                        INAPP);
                                            }
                                        }
                                        endConnect("handlePurchase INAPP");
                                    }
                                });
                    }
                    if (type.equals(SUBS)) {
                        params.setSkusList(purchase.getSkus()).setType(SUBS);
                        billingClient.querySkuDetailsAsync(params.build(),
                                new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                                     @Nullable List<SkuDetails> skuDetailsList) {
                                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                            for (SkuDetails skuDetails : skuDetailsList) {
                                                validateAndTrackInAppPurchase(actId, SolneVikSdk.PUBLIC_KEY,
                                                        purchase.getSignature(), purchase.getOriginalJson(),
                                                        skuDetails.getPriceAmountMicros(), skuDetails.getPriceCurrencyCode(),
                                                        SUBS);
                                            }
                                        }
                                        endConnect("handlePurchase SUBS");
                                    }
                                });
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

    }

    //校验并统计商品信息
    public static void validateAndTrackInAppPurchase(String actId, String publicKey, String signature, String purchaseData, long price, String priceCurrencyCode, String skuType) {
        // Calls StatisticsManager through reflection with actId moved to the last argument,
        // matching the reflected signature; reflection errors are printed and not rethrown, so
        // tracking failures never reach the caller.
        try {
            Class<?> statisticsClass = Class.forName("com.solnevik.statistics.StatisticsManager");
            Method method = statisticsClass.getMethod("validateAndTrackInAppPurchase", String.class, String.class, String.class, long.class, String.class, String.class, String.class);
            // A null receiver is used because the reflected method is static.
            method.invoke(null, publicKey, signature, purchaseData, price, priceCurrencyCode, skuType, actId);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * 应用内事件埋点，事件统计
     *
     * @param eventName   事件id
     * @param eventValues 事件附带的额外参数
     */
    public static void sendEvent(String eventName, String eventValues) {
        StatisticsManager.customEvent(eventName, eventValues);
    }


    /**
     * Finishes a purchase found by checkPurchases like handlePurchase does, but without closing
     * the connection, calling PayCallBack or sending the success event. Unity gets "CheckPurchase"
     * with the type whatever result code the consume or acknowledge returned.
     */
    private void handleCheckPurchase(String skuType, Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        // Acknowledge the purchase if it hasn't already been acknowledged.
        if (purchase.isAcknowledged()) {
            return;
        }
        if (TextUtils.isEmpty(skuType)) {
            return;
        }
        if (skuType.equals(SUBS)) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "CheckPurchase", SUBS);
                    trackPurchase(purchase, SUBS);
                }
            });
        } else if (skuType.equals(INAPP)) {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "CheckPurchase", INAPP);
                    trackPurchase(purchase, INAPP);
                }
            };

            billingClient.consumeAsync(consumeParams, listener);
        }
    }

    /**
     * Splices raw JSON strings into an array text, e.g. {"a":1} and {"b":2} become
     * [{"a":1},{"b":2}]; elements are inserted unchanged, so each must already be valid JSON. A
     * null or empty list gives "" rather than "[]".
     */
    private String listToJson(List<String> list) {
        if (list == null || list.size() == 0) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        if (list.size() > 0) {
            for (String string : list) {
                stringBuilder.append(string).append(",");
            }
            // Replaces the trailing comma left by the loop with the closing bracket.
            stringBuilder.setCharAt(stringBuilder.length() - 1, ']');
        } else {
            stringBuilder.append("]");
        }
        return stringBuilder.toString();
    }
}
