/*
 * Bridges a JavaScript pay call to the Alipay SDK and reports the outcome back as a boolean. pay
 * reads orderInfo, runs PayTask.payV2 on a new thread, and packs the returned map together with
 * the caller's callback into a Message. mHandler receives that message on the main looper, parses
 * the map through AlipayResult and invokes the callback with true only for resultStatus 9000.
 */
package com.dormenix.agentapp.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.Map;

public class AlipayModule extends ReactContextBaseJavaModule {

    /**
     * Message.what tag for a finished payment; handleMessage ignores every other value.
     */
    private static final int SDK_PAY_FLAG = 1;

    /**
     * Holds the three values read from the SDK result map; a field stays null when the map is null
     * or lacks that key.
     */
    private class AlipayResult {
        private String resultStatus;
        private String result;
        private String memo;

        AlipayResult(Map<String, String> rawResult) {
            if (rawResult == null) {
                return;
            }

            // Keys other than resultStatus, result and memo are skipped, and TextUtils.equals also
            // copes with a null key without throwing.
            for (String key : rawResult.keySet()) {
                if (TextUtils.equals(key, "resultStatus")) {
                    resultStatus = rawResult.get(key);
                } else if (TextUtils.equals(key, "result")) {
                    result = rawResult.get(key);
                } else if (TextUtils.equals(key, "memo")) {
                    memo = rawResult.get(key);
                }
            }
        }

        @Override
        public String toString() {
            return "resultStatus={" + resultStatus + "};memo={" + memo
                    + "};result={" + result + "}";
        }

        /**
         * @return the resultStatus
         */
        String getResultStatus() {
            return resultStatus;
        }

        /**
         * @return the memo
         */
        public String getMemo() {
            return memo;
        }

        /**
         * @return the result
         */
        String getResult() {
            return result;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {

                    // each payment's result goes to that payment's callback
                    Object[] payment = (Object[]) msg.obj;
                    // payment is the Object[]{result, callback} built in pay, so index 0 is the
                    // SDK map and index 1 is the JavaScript callback.
                    com.facebook.react.bridge.Callback callback = (com.facebook.react.bridge.Callback) payment[1];
                    @SuppressWarnings("unchecked")
                    AlipayResult payResult = new AlipayResult((Map<String, String>) payment[0]);
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    String resultInfo = payResult.getResult();
                    // A map with resultStatus 9000 gives callback.invoke(true); any other status
                    // gives false, and so does a missing one, because the null status is unequal
                    // to 9000 under TextUtils.equals.
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        callback.invoke(true);
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        callback.invoke(false);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    public AlipayModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Returns at once after starting the worker thread; the callback is invoked later from
     * mHandler, once per call.
     */
    @ReactMethod
    public void pay(ReadableMap params, Callback callback){
        final String orderInfo = params.getString("orderInfo");
        final Activity currentActivity = getCurrentActivity();
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(currentActivity);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                // The whole result map is logged under the msp tag before being posted to the main
                // looper, where the callback runs.
                Log.i("msp", result.toString());

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = new Object[]{result, callback};
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Override
    public String getName() {
        // React Native registers the module under this name, so JavaScript must use exactly this
        // key to reach pay.
        return "AlipayModule";
    }

}
