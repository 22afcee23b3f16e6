package com.cyvarel.loginpaysdk.pay.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order as the app sends it: {"order_no", "subject", "body", "amount" (in cents), "currency"}.
 */
public class PayOrder {
    private String orderNo;
    private String subject;
    private String body;
    private long amount;
    private String currency;

    /**
     * null when the text is not such JSON.
     */
    public static PayOrder parse(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            PayOrder order = new PayOrder();
            order.orderNo = jo.getString("order_no");
            order.subject = jo.optString("subject");
            order.body = jo.optString("body");
            order.amount = jo.getLong("amount");
            order.currency = jo.optString("currency");
            return order;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public long getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }
}
