package com.cocos.game;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class recharge_google_play {
    public static recharge_google_play inst;
    /**
     * Also marks the object as initialised: init sets it only once, and startConnect does nothing
     * while it is null.
     */
    private Context _context = null;

    /**
     * Built on the UI thread by init's Runnable, so it may still be null just after init returns.
     * buy and handlePurchase check it before use.
     */
    private BillingClient billingClient = null;

    private boolean readyCharge = false ;


    /**
     * Holds only the latest buy request. A newer buy replaces the orderId that later failure
     * reports read from here.
     */
    Map<String, Object> orderData = new HashMap<String, Object>();

    private recharge_google_play() {

    }

    public static recharge_google_play getInstance() {
        if (inst == null) {
            inst = new recharge_google_play();
        }
        return inst;
    }

    /**
     * If the client is missing or not connected, buy only starts a reconnect and returns without
     * reporting anything to the script, so the caller has to try again. Otherwise it records the
     * order and continues asynchronously in queryProductDetails.
     */
    public void buy(final String orderId, String pid, float fPrice, String product_name) {
        if ( billingClient == null  || !billingClient.isReady()){
            Log.d(GameConfig.TAG,"buy:billingclient is not ready!");
            this.startConnect();
            return;
        }

        Log.d(GameConfig.TAG,"buy开始 pid: "+ pid + " orderId: " + orderId);
        this.orderId = orderId;


        orderData.put("orderId", orderId);
        orderData.put("productId", pid);
        orderData.put("price", Float.valueOf(fPrice));
        orderData.put("productName", product_name);

        queryProductDetails(pid);
    }

    private void handlePurchase( Purchase purchase) {

        Log.d(GameConfig.TAG,"consumePurchase...");

        if (  billingClient == null  || !billingClient.isReady() ){
            Log.d(GameConfig.TAG,"消耗商品失败 billingclient is not ready! "+ purchase.toString());
            this.startConnect();
            return;
        }
        AppActivity activity = (AppActivity) AppActivity._appActivity;

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(
                    @androidx.annotation.NonNull BillingResult billingResult,
                    @androidx.annotation.NonNull String s) {
                int code = billingResult.getResponseCode();
                Log.d(GameConfig.TAG, "onConsumeResponse 消耗回调 code: " + code);
                String orderId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                // Success is reported only after consumption succeeds. Any other consume code is
                // reported as a failure, with the numeric code in the message.
                if (code == BillingClient.BillingResponseCode.OK) {

                    String sku = purchase.getProducts().get(0);
                    chargeSuccess(orderId);

                } else {
                    chargeFail(orderId, "fail: " + code);
                    Log.d(GameConfig.TAG,"消耗商品");
                }
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Requires init to have run first. When setup succeeds it runs checkOrder at once, so
     * purchases left unconsumed earlier are completed. A disconnect is only logged; the next buy
     * or handlePurchase call reconnects, because both check isReady.
     */
    private void startConnect() {
        if (_context == null) {
            Log.d(GameConfig.TAG, "iap startConnect not initialize");
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() !=  BillingClient.BillingResponseCode.OK){
                    return;
                }
                readyCharge = true;
                Log.d(GameConfig.TAG, "readyCharge = true");
                checkOrder();
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(GameConfig.TAG, "readyCharge = false");
            }
        });
    }


    public void chargeFail(final String orderId,final String message) {
        js_call.rechargeFail(orderId, message );
    }

    public void chargeSuccess(String orderId) {
        js_call.rechargeSuccess(orderId);
    }

    /**
     * Queries owned one-time purchases and consumes each one in the PURCHASED state. Pending
     * purchases are only logged and are left for a later check. Non-OK codes are only logged and
     * never reach the script.
     */
    public void checkOrder() {
        Log.d(GameConfig.TAG, "checkOrder>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> ");
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

                int responseCode = billingResult.getResponseCode();
                Log.d(GameConfig.TAG, "支付返回 code = " + responseCode);
                if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                    Log.d(GameConfig.TAG, "size: " + list.size());
                    for (int i = 0; i < list.size(); i++ ){
                        Purchase purchase = list.get(i);
                        Log.d(GameConfig.TAG, "getPurchaseState: " + purchase.getPurchaseState());
                        if(Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()){
                            handlePurchase(purchase);
                        } else{
                            Log.d(GameConfig.TAG, "PurchaseState: " + purchase.getPurchaseState() );
                        }
                    }
                } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // Handle an error caused by a user cancelling the purchase flow.
                    String errorMessage = "Payment failed with error code " + responseCode;
                    Log.d(GameConfig.TAG, errorMessage);

                } else {
                    // Handle any other error codes.
                    String errorMessage = "Payment failed with error code " + responseCode;
                    Log.d(GameConfig.TAG, errorMessage);
                }
            }
        });
    }

    /**
     * Receives the outcome of launchBillingFlow. Only an OK result with a list reaches the
     * purchase loop. Every other code, including USER_CANCELED, falls to the final else branch,
     * which reports a failure for the latest orderId in orderData.
     */
    final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated( BillingResult billingResult, List list) {
            Log.d(GameConfig.TAG, "onPurchasesUpdated...");
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                Log.d(GameConfig.TAG,"预购买成功!" + list.toString());
                final int responseCode = billingResult.getResponseCode();
                Log.d(GameConfig.TAG, "支付返回 code = " + responseCode);
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    for (int i = 0; i < list.size(); i++ ){
                        Purchase purchase = (Purchase)list.get(i);
                        Log.d(GameConfig.TAG, "getPurchaseState: " + purchase.getPurchaseState());
                        // A purchase still pending is only logged here. It is consumed by
                        // checkOrder on a later connection, once its state is PURCHASED.
                        if(Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()){
                            handlePurchase(purchase);
                        } else{
                            Log.d(GameConfig.TAG, "PurchaseState: " + purchase.getPurchaseState() );
                        }
                    }
                } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // Handle an error caused by a user cancelling the purchase flow.
                    String errorMessage = "Payment failed with error code " + responseCode;
                    chargeFail((String)orderData.get("orderId"), errorMessage);

                } else {
                    // Handle any other error codes.
                    String errorMessage = "Payment failed with error code " + responseCode;
                    chargeFail((String)orderData.get("orderId"), errorMessage);

                }
            } else{
                // Handle any other error codes.
                String errorMessage = billingResult.getDebugMessage();
                // A cancellation gets a fixed message in place of the client's debug message.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
                    errorMessage = "用户取消支付";
                }
                Log.d(GameConfig.TAG,"支付错误" + errorMessage);
                chargeFail((String)orderData.get("orderId"), errorMessage);
            }
        }
    };

    /**
     * _context is set before the client is built, so a second call returns early even if the first
     * client is not yet built. The builder enables pending purchases for one-time products, so
     * purchases can arrive in the PENDING state, which the loops log and skip.
     */
    public void init() {
        if (_context != null) {
            Log.d(GameConfig.TAG, "iap.initialize many times!");
            return;
        }
        AppActivity activity = (AppActivity) AppActivity._appActivity;
        _context = AppActivity._appActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                billingClient = BillingClient.newBuilder(activity)
                        .setListener(purchasesUpdatedListener)
                        .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build())
                        .build();

                startConnect();
            }
        });
    }

    void queryProductDetails(String pid) {
        Log.d(GameConfig.TAG, "queryProductDetails >>>>>>>>>>>>>> " + pid);
        AppActivity activity = (AppActivity) AppActivity._appActivity;
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(pid)
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()))
                        .build();
        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         QueryProductDetailsResult queryProductDetailsResult) {
                        // process returned productDetailsList
                        Log.d(GameConfig.TAG, "queryProductDetails >>>>>>>>>>>>>> 4");
                        int size = queryProductDetailsResult.getProductDetailsList().size();
                        Log.d(GameConfig.TAG, "onProductDetailsResponse >>>>>>>>>>>>> " + size);
                        if (size == 0) {
                            String errorMessage = "productDetailsList size = 0";
                            chargeFail((String)orderData.get("orderId"), errorMessage);

                        } else {

                            ProductDetails productDetails = queryProductDetailsResult.getProductDetailsList().get(0);
                            ImmutableList productDetailsParamsList =
                                    ImmutableList.of(
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    .setProductDetails(productDetails).build()
                                    );
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .setObfuscatedAccountId((String)orderData.get("orderId"))
                                    .build();

                            billingClient.launchBillingFlow(activity, billingFlowParams);
                        }

                    }
                }
        );
    }

    private String orderId = "";

}
