/*
 * Wraps the SDK WebView so a React Native screen can show pages and hear about them. The
 * constructor applies fixed settings, then installs a page client, a progress client and a
 * JavaScript bridge object. Each listener builds a small map and hands it to dispatchEvent, which
 * tags it with this view's React id so it reaches the matching JavaScript prop. Link clicks are
 * always held back: the page client parks a callback in TencentWebViewModule under the view id and
 * asks JavaScript, and the URL is loaded only when the module later runs that callback with true.
 */
package com.dordano.tencentwebview;

import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class TencentWebView extends WebView {
    private static final String TAG = "TencentWebView";
    /**
     * Used only to reach the JavaScript event emitter; every event leaves through it.
     */
    private ReactContext reactContext;

    public TencentWebView(ReactContext context) {
        super(context);
        this.reactContext = context;
        setupWebView();
    }

    private void setupWebView() {
        WebSettings settings = getSettings();

        // 基本设置
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // 文件访问设置 - 允许访问本地文件
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // The view itself may open file and content URLs, but pages loaded from file URLs still
        // cannot read other files or other origins.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        // 添加JavaScript接口
        addJavascriptInterface(new WebAppInterface(), "ReactNativeWebView");

        // 设置WebView客户端
        setWebViewClient(new WebViewClient() {
            private boolean shouldStartLoadingURL = true;

            // Every link navigation is cancelled by returning true, so the click itself never
            // loads anything and the answer from JavaScript decides whether the same URL is then
            // loaded by hand.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                WritableMap event = createWebViewEvent(url);
                event.putString("navigationType", "click");

                // 创建一个回调来处理 shouldStartLoadWithRequest 的结果
                ShouldStartLoadCallback callback = new ShouldStartLoadCallback() {
                    @Override
                    public void onShouldStartLoad(boolean shouldStart) {
                        shouldStartLoadingURL = shouldStart;
                        // Only a true answer loads the URL; the load is posted to the UI thread
                        // because the module runs this callback from its own thread.
                        if (shouldStart) {
                            UiThreadUtil.runOnUiThread(() -> view.loadUrl(url));
                        }
                    }
                };

                // 将回调传递给模块以便稍后处理
                ((ReactContext) getContext()).getNativeModule(TencentWebViewModule.class)
                        .setPendingCallback(getId(), callback);

                // 发送事件到 React Native
                dispatchEvent("onShouldStartLoadWithRequest", event);

                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                dispatchEvent("onLoadStart", createWebViewEvent(url));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onLoad is sent before the script below runs. That script defines
                // window.ReactNativeWebView only when the bridge object or its postMessage is
                // absent, so the interface added in setupWebView is left in place.
                dispatchEvent("onLoad", createWebViewEvent(url));

                // 页面加载完成后注入ReactNativeWebView对象
                view.evaluateJavascript(
                        "if (!window.ReactNativeWebView || !window.ReactNativeWebView.postMessage) {" +
                                "  window.ReactNativeWebView = {" +
                                "    postMessage: function(data) {" +
                                "      ReactNativeWebView.postMessage(data);" +
                                "    }" +
                                "  };" +
                                "}", null);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only the main document's failure is reported; failed images, scripts or frames
                // raise no onError.
                if (request.isForMainFrame()) {
                    WritableMap event = createWebViewEvent(request.getUrl().toString());
                    event.putInt("code", error.getErrorCode());
                    event.putString("description", error.getDescription().toString());
                    dispatchEvent("onError", event);
                }
            }
        });

        // 设置WebChromeClient以上报加载进度
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Fires on each progress step from 0 to 100, and every event also carries the
                // current title, URL and back/forward flags.
                WritableMap event = Arguments.createMap();
                event.putString("title", view.getTitle());
                event.putString("url", view.getUrl());
                event.putBoolean("canGoBack", view.canGoBack());
                event.putBoolean("canGoForward", view.canGoForward());
                event.putInt("progress", progress);

                dispatchEvent("onLoadProgress", event);
            }
        });
    }

    /**
     * Starts every event payload with the URL; callers add any further keys.
     */
    private WritableMap createWebViewEvent(String url) {
        WritableMap event = Arguments.createMap();
        event.putString("url", url);
        return event;
    }

    /**
     * Event names must match the keys exported by
     * TencentWebViewManager.getExportedCustomDirectEventTypeConstants, or the event reaches no
     * prop. getId() is the React tag that picks the target component.
     */
    private void dispatchEvent(String eventName, WritableMap event) {
        reactContext.getJSModule(RCTEventEmitter.class)
                .receiveEvent(getId(), eventName, event);
    }

    // JavaScript接口用于WebView和React Native之间的通信
    private class WebAppInterface {
        /**
         * Runs when page script calls ReactNativeWebView.postMessage(text); the string is
         * forwarded unchanged as the data field of onMessage.
         */
        @JavascriptInterface
        public void postMessage(String message) {
            WritableMap eventData = Arguments.createMap();
            eventData.putString("data", message);
            dispatchEvent("onMessage", eventData);
        }
    }

    /**
     * Same call as the engine's evaluateJavascript, exposed under a capital-S spelling.
     */
    public void evaluateJavaScript(String script, ValueCallback<String> callback) {
        evaluateJavascript(script, callback);
    }
}
