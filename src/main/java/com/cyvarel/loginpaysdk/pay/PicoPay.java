package com.cyvarel.loginpaysdk.pay;

import android.app.Activity;

import com.cyvarel.loginpaysdk.config.AppConfig;
import com.cyvarel.loginpaysdk.exception.PicoException;
import com.cyvarel.loginpaysdk.net.ApiUrls;
import com.cyvarel.loginpaysdk.net.PicoParameters;
import com.cyvarel.loginpaysdk.net.RequestListener;
import com.cyvarel.loginpaysdk.pay.model.PayOrder;
import com.cyvarel.loginpaysdk.request.RequestServerManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pays orders and asks the pay server about them. The server answers {"ret_code", "ret_msg",
 * "data"}; a code other than 0 reaches the app as (ret_code, ret_msg).
 */
public class PicoPay {
    /** The order was paid on its page. */
    public static final String PAY_SUCCESS = "12000";

    private static PicoPay instance;

    private final RequestServerManager serverManager = new RequestServerManager();
    private Activity activity;
    /** Held here: the channel keeps only a weak reference. */
    private PayResultCallback payResultCallback;

    public static synchronized PicoPay getInstance(Activity activity) {
        if (instance == null) {
            instance = new PicoPay();
        }
        instance.activity = activity;
        AppConfig.init(activity);
        return instance;
    }

    /**
     * Creates the order on the pay server, then opens its pay page.
     */
    public void pay(final PayOrder order, final PaySdkCallBack callback) {
        if (order == null) {
            callback.exceptionCallBack("invalid order");
            return;
        }
        final Activity payActivity = activity;
        PicoParameters parameters = new PicoParameters(AppConfig.AppSecretHolder.APP_ID);
        parameters.put("order_no", order.getOrderNo());
        parameters.put("subject", order.getSubject());
        parameters.put("body", order.getBody());
        parameters.put("amount", order.getAmount());
        parameters.put("currency", order.getCurrency());
        parameters.put("return_url", ApiUrls.PAYPAL_RETURN_URL);
        serverManager.request(ApiUrls.PAY_ORDER_URL, parameters, new ServerListener(callback) {
            @Override
            void onData(JSONObject data) {
                payResultCallback = new PayResultCallback() {
                    @Override
                    public void onSuccess() {
                        callback.callback(PAY_SUCCESS, order.getOrderNo());
                    }

                    @Override
                    public void onFailure(PayManager.PayChannel channel, String code, String msg) {
                        callback.callback(code, msg);
                    }
                };
                PayManager.getInstance().getChannel(PayManager.PayChannel.PAYPAL)
                        .pay(payActivity, data.optString("approve_url"), order.getOrderNo(), payResultCallback);
            }
        });
    }

    /**
     * The order's state, as the pay server keeps it: (0, {"order_no", "trade_status", ...}).
     */
    public void queryOrders(String orderNo, final PaySdkCallBack callback) {
        PicoParameters parameters = new PicoParameters(AppConfig.AppSecretHolder.APP_ID);
        parameters.put("order_no", orderNo);
        serverManager.request(ApiUrls.PAY_QUERY_URL, parameters, new ServerListener(callback) {
            @Override
            void onData(JSONObject data) {
                callback.callback("0", data.toString());
            }
        });
    }

    private abstract static class ServerListener implements RequestListener {
        private final PaySdkCallBack callback;

        ServerListener(PaySdkCallBack callback) {
            this.callback = callback;
        }

        abstract void onData(JSONObject data);

        @Override
        public void onComplete(String response) {
            try {
                JSONObject jo = new JSONObject(response);
                String code = jo.getString("ret_code");
                if ("0".equals(code)) {
                    onData(jo.getJSONObject("data"));
                } else {
                    callback.callback(code, jo.optString("ret_msg"));
                }
            } catch (JSONException e) {
                callback.exceptionCallBack("bad response: " + response);
            }
        }

        @Override
        public void onException(PicoException exception) {
            callback.exceptionCallBack(exception.getMessage());
        }
    }
}
