package com.cyvarel.loginpaysdk.type.paypal.webview;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

public class PayBrowserActivity extends Activity {
    private static final String TAG = "PayBrowserActivity";

    private WebContentView webContentView;
    private BrowserController browserController;

    /**
     * 通过反射创建WebView的provider实例并写入WebViewFactory
     */
    public static void hookWebViewProvider() {
        try {

            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");

            Field field = factoryClass.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            Object sProviderInstance = field.get(null);
            String log = "sProviderInstance isn't null";
            if (null == sProviderInstance) {
                Method method = factoryClass.getDeclaredMethod("getProviderClass");
                method.setAccessible(true);
                Class<?> providerClass = (Class<?>) method.invoke(factoryClass);

                Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
                Constructor<?> delegateConstructor = delegateClass.getDeclaredConstructor();
                delegateConstructor.setAccessible(true);

                Field factoryMethodField = factoryClass.getDeclaredField("CHROMIUM_WEBVIEW_FACTORY_METHOD");
                factoryMethodField.setAccessible(true);
                String chromiumMethodName = (String) factoryMethodField.get(null);
                if (null == chromiumMethodName) {
                    chromiumMethodName = "create";
                }

                method = providerClass.getMethod(chromiumMethodName, delegateClass);
                if (method != null) {
                    sProviderInstance = method.invoke(null, delegateConstructor.newInstance());
                }
                if (sProviderInstance != null) {
                    field.set("sProviderInstance", sProviderInstance);
                    log = "hookWebView success!";
                } else {
                    log = "hookWebView failed!";
                }
            }
            Log.i(TAG, log);
        } catch (Throwable e) {
            Log.w(TAG, e);
        }
    }

    /**
     * 读取界面传入的参数
     *
     * @param intent 启动本界面的intent
     */
    private void readIntentArgs(final Intent intent) {
        final String url = intent.getStringExtra("key_url");
        final String outTradeNo = intent.getStringExtra(BrowserController.KEY_OUT_TRADE_NO);

        Configuration config = getResources().getConfiguration();
        Locale sysLocale;
        sysLocale = config.locale;
        String lang = sysLocale.getLanguage();


        String urlNew = url + "&locale.x=";
        urlNew = urlNew + lang;

        Bundle bd = new Bundle();
        bd.putString(BrowserController.KEY_URL, urlNew);
        bd.putString(BrowserController.KEY_OUT_TRADE_NO, outTradeNo);
        browserController.setParams(bd);
    }

    private void initWebView() {
        webContentView = new WebContentView(this);
        setContentView(webContentView);
        browserController.attachWebView(webContentView.getWebView());
        browserController.setPageListener(webContentView);

        webContentView.setScaleX(0.4f);
        webContentView.setScaleY(0.4f);

    }

    private void releaseResources() {
        if (webContentView != null) {
            webContentView.release();
            webContentView = null;
        }
        if (browserController != null) {
            browserController.cancelIfUnpaid();
            browserController = null;
        }
    }

    @Override
    public void finish() {
        super.finish();
        releaseResources();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "sProviderInstance isn't null");
        browserController = new BrowserController(this);
        hookWebViewProvider();
        initWebView();
        readIntentArgs(getIntent());
    }



    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy: ");
        releaseResources();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                //页面没跳转前 调用本地取消支付方法
                if (!browserController.isPaymentCompleted()) {
                    finish();
                }
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        browserController.loadPage();
    }
}
