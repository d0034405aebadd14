/*
 * Registers TencentWebView with React Native as RCTTencentWebView. It builds one view per
 * component, maps JavaScript props onto the view's settings or loader, and exports the event names
 * the view dispatches. Named or numbered commands become navigation or script calls, so a source
 * change simply starts a new load on the existing view.
 */
package com.dordano.tencentwebview;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.tencent.smtt.sdk.WebSettings;

import java.util.Map;

public class TencentWebViewManager extends SimpleViewManager<TencentWebView> {
    private static final String REACT_CLASS = "RCTTencentWebView";
    private static final int COMMAND_GO_BACK = 1;
    private static final int COMMAND_GO_FORWARD = 2;
    private static final int COMMAND_RELOAD = 3;
    private static final int COMMAND_INJECT_JAVASCRIPT = 4;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected TencentWebView createViewInstance(ThemedReactContext reactContext) {
        return new TencentWebView(reactContext);
    }

    @ReactProp(name = "source")
    public void setSource(TencentWebView webView, ReadableMap source) {
        // A null source loads nothing and keeps the current page; when both uri and html are
        // present, uri wins and html is ignored.
        if (source != null) {
            if (source.hasKey("uri")) {
                webView.loadUrl(source.getString("uri"));
            } else if (source.hasKey("html")) {
                String html = source.getString("html");
                // Without baseUrl the HTML is loaded with a null base, so relative paths inside it
                // have no site to resolve against.
                if (source.hasKey("baseUrl")) {
                    webView.loadDataWithBaseURL(source.getString("baseUrl"), html, "text/html", "UTF-8", null);
                } else {
                    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                }
            }
        }
    }

    /**
     * Overrides the value of true set in the view's constructor; false stops page scripts, and
     * with them the postMessage bridge.
     */
    @ReactProp(name = "javaScriptEnabled")
    public void setJavaScriptEnabled(TencentWebView view, boolean enabled) {
        view.getSettings().setJavaScriptEnabled(enabled);
    }

    @ReactProp(name = "domStorageEnabled")
    public void setDomStorageEnabled(TencentWebView view, boolean enabled) {
        view.getSettings().setDomStorageEnabled(enabled);
    }

    @ReactProp(name = "userAgent")
    public void setUserAgent(TencentWebView view, String userAgent) {
        WebSettings settings = view.getSettings();
        // Appends the prop to the engine's default agent instead of replacing it: a default of X
        // and a prop of App/2 give "X App/2". A null prop, or one already contained in the
        // default, leaves just the default.
        String defaultUA = WebSettings.getDefaultUserAgent(view.getContext());
        if (userAgent != null && !defaultUA.contains(userAgent)) {
            settings.setUserAgentString(defaultUA + " " + userAgent);
        } else {
            settings.setUserAgentString(defaultUA);
        }
    }

    /**
     * Each key must equal a name passed to TencentWebView.dispatchEvent; registrationName is the
     * JavaScript prop that receives it.
     */
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        return MapBuilder.builder()
                .put("onLoadStart", MapBuilder.of("registrationName", "onLoadStart"))
                .put("onLoad", MapBuilder.of("registrationName", "onLoad"))
                .put("onError", MapBuilder.of("registrationName", "onError"))
                .put("onMessage", MapBuilder.of("registrationName", "onMessage"))
                .put("onLoadProgress", MapBuilder.of("registrationName", "onLoadProgress"))
                .put("onShouldStartLoadWithRequest", MapBuilder.of("registrationName", "onShouldStartLoadWithRequest"))
                .build();
    }

    /**
     * These numbers are what the integer form of receiveCommand switches on.
     */
    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                "goBack", COMMAND_GO_BACK,
                "goForward", COMMAND_GO_FORWARD,
                "reload", COMMAND_RELOAD,
                "injectJavaScript", COMMAND_INJECT_JAVASCRIPT
        );
    }

    /**
     * Integer form of command dispatch, and unknown numbers are ignored. injectJavaScript runs
     * args[0] with no result callback and does nothing when no argument is given.
     */
    @Override
    public void receiveCommand(TencentWebView view, int commandType, ReadableArray args) {
        switch (commandType) {
            case COMMAND_GO_BACK:
                view.goBack();
                break;
            case COMMAND_GO_FORWARD:
                view.goForward();
                break;
            case COMMAND_RELOAD:
                view.reload();
                break;
            case COMMAND_INJECT_JAVASCRIPT:
                if (args != null && args.size() > 0) {
                    view.evaluateJavascript(args.getString(0), null);
                }
                break;
        }
    }

    /**
     * String form, used when commands are sent by name. It repeats the integer switch case for
     * case, so a new command must be added to both methods and to getCommandsMap.
     */
    @Override
    public void receiveCommand(TencentWebView root, String commandId, ReadableArray args) {
        switch (commandId) {
            case "goBack":
                root.goBack();
                break;
            case "goForward":
                root.goForward();
                break;
            case "reload":
                root.reload();
                break;
            case "injectJavaScript":
                if (args != null && args.size() > 0) {
                    root.evaluateJavascript(args.getString(0), null);
                }
                break;
        }
    }
}
