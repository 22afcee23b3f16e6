package com.cyvarel.loginpaysdk.net;

public class ApiUrls {
    public static final String BASE_URL = "https://account.cyvarel.example:8701";
    public static final String TOKEN_URL = BASE_URL + "/oauth/token";
    public static final String USER_INFO_URL = BASE_URL + "/user/info";
    /** Where the web login sends the browser back with its code; PicoSDKBrowser stops there. */
    public static final String REDIRECT_URL = BASE_URL + "/oauth/callback";

    public static final String PAY_BASE_URL = "http://pay.cyvarel.example:8702";
    public static final String PAY_ORDER_URL = PAY_BASE_URL + "/pay/order";
    public static final String PAY_QUERY_URL = PAY_BASE_URL + "/pay/query";
    /** Where the pay page sends the browser once the order is paid. */
    public static final String PAYPAL_RETURN_URL = PAY_BASE_URL + "/pay/return";
}
