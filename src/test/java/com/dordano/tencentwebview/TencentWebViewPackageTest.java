/*
 * Tests the package end to end under Robolectric. setUp builds a fresh StubBridge, module, manager
 * and view before each test, and keeps the inner WebView and its ShadowWebView. Tests read from
 * the shadow what the view loaded, and invoke through it the clients the view installed. Props go
 * through ViewManagerPropertyUpdater and commands through receiveCommand, as React Native sends
 * them. Results come back as events in the list StubBridge keeps, newest last.
 */
package com.dordano.tencentwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;
import com.tencent.smtt.sdk.QbSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TencentWebViewPackageTest {
    /**
     * The view is created under this tag, and lastEvent checks that every event carries it back.
     */
    private static final int VIEW_ID = 7;
    private StubBridge bridge;
    private TencentWebViewModule module;
    private TencentWebViewManager manager;
    private TencentWebView view;
    private WebView browser;
    private ShadowWebView shadow;

    @Before
    public void setUp() {
        bridge = new StubBridge(RuntimeEnvironment.getApplication(), new TencentWebViewPackage());
        module = bridge.getNativeModule(TencentWebViewModule.class);
        manager = (TencentWebViewManager) bridge.viewManagers.get(0);
        view = manager.createView(VIEW_ID, new ThemedReactContext(bridge, bridge, "Test", 1), null, null, null);
        browser = (WebView) view.getView();
        shadow = shadowOf(browser);
    }

    /**
     * Arguments alternate key and value, as JavaOnlyMap.of takes them, and a null value reaches
     * the prop setter as null.
     */
    private void setProps(Object... keysAndValues) {
        ViewManagerPropertyUpdater.updateProps(manager, view, new ReactStylesDiffMap(JavaOnlyMap.of(keysAndValues)));
    }

    /**
     * Only the newest event is read, so callers check it right after the action that should send
     * it; with no events yet, get(-1) throws IndexOutOfBoundsException.
     */
    private ReadableMap lastEvent(String name) {
        StubBridge.Event event = bridge.events.get(bridge.events.size() - 1);
        assertEquals(VIEW_ID, event.viewId());
        assertEquals(name, event.name());
        return event.map();
    }

    /**
     * Only the URL and the main-frame flag vary between callers; the view uses the flag to tell a
     * page error from a sub-resource error.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void registersModuleAndViewManager() {
        // These names must match the ones the JavaScript side looks up, so renaming only one side
        // breaks the link.
        assertEquals("TencentWebViewModule", module.getName());
        assertEquals("RCTTencentWebView", manager.getName());
        // Exact sets, so adding or dropping a command or an event type without updating this test
        // makes it fail.
        assertEquals(Set.of("goBack", "goForward", "reload", "injectJavaScript"), manager.getCommandsMap().keySet());
        assertEquals(Set.of("onLoadStart", "onLoad", "onError", "onMessage", "onLoadProgress", "onShouldStartLoadWithRequest"),
                manager.getExportedCustomDirectEventTypeConstants().keySet());
    }

    @Test
    public void sourceLoadsUriHtmlAndHtmlWithBaseUrl() {
        setProps("source", JavaOnlyMap.of("uri", "https://example.com/"));
        assertEquals("https://example.com/", shadow.getLastLoadedUrl());

        // The '#' and '%' show that the HTML reaches loadDataWithBaseURL unchanged, with no
        // encoding, and without a baseUrl the base passed is null.
        setProps("source", JavaOnlyMap.of("html", "<p>a#1 100%</p>"));
        assertEquals("<p>a#1 100%</p>", shadow.getLastLoadDataWithBaseURL().data);
        assertNull(shadow.getLastLoadDataWithBaseURL().baseUrl);

        setProps("source", JavaOnlyMap.of("html", "<p>b</p>", "baseUrl", "https://base.example/"));
        assertEquals("<p>b</p>", shadow.getLastLoadDataWithBaseURL().data);
        assertEquals("https://base.example/", shadow.getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void settingsPropsSwitchSettingsAndAppendUserAgentOnce() {
        // The default is read before any prop is applied so the expected strings can be built from
        // it.
        String defaultUserAgent = browser.getSettings().getUserAgentString();
        setProps("javaScriptEnabled", false, "domStorageEnabled", false, "userAgent", "MyApp/1.0");
        assertFalse(browser.getSettings().getJavaScriptEnabled());
        assertFalse(browser.getSettings().getDomStorageEnabled());
        // The custom agent is appended after a space rather than replacing the default.
        assertEquals(defaultUserAgent + " MyApp/1.0", browser.getSettings().getUserAgentString());

        // Setting the same userAgent again still leaves a single suffix, so the view appends to
        // the default and not to the current string.
        setProps("javaScriptEnabled", true, "userAgent", "MyApp/1.0");
        assertTrue(browser.getSettings().getJavaScriptEnabled());
        assertEquals(defaultUserAgent + " MyApp/1.0", browser.getSettings().getUserAgentString());

        // A null userAgent restores the default string.
        setProps("userAgent", null);
        assertEquals(defaultUserAgent, browser.getSettings().getUserAgentString());
    }

    @Test
    public void commandsByNumberAndByName() {
        Map<String, Integer> commands = manager.getCommandsMap();
        for (String page : new String[] {"https://a/", "https://b/", "https://c/"}) {
            shadow.pushEntryToHistory(page);
        }
        // Each command is sent once by number and once by name, and both forms act: two steps back
        // go from c through b to a.
        manager.receiveCommand(view, commands.get("goBack"), null);
        manager.receiveCommand(view, "goBack", null);
        assertEquals("https://a/", browser.getUrl());
        manager.receiveCommand(view, commands.get("goForward"), null);
        manager.receiveCommand(view, "goForward", null);
        // Two steps forward return from a to c.
        assertEquals("https://c/", browser.getUrl());
        manager.receiveCommand(view, commands.get("reload"), null);
        manager.receiveCommand(view, "reload", null);
        assertEquals(2, shadow.getReloadInvocations());

        // The script is the first element of the argument array.
        manager.receiveCommand(view, commands.get("injectJavaScript"), JavaOnlyArray.of("one()"));
        assertEquals("one()", shadow.getLastEvaluatedJavascript());
        manager.receiveCommand(view, "injectJavaScript", JavaOnlyArray.of("two()"));
        assertEquals("two()", shadow.getLastEvaluatedJavascript());
        // An empty array or a null argument evaluates nothing, so the last script stays two().
        manager.receiveCommand(view, commands.get("injectJavaScript"), new JavaOnlyArray());
        manager.receiveCommand(view, "injectJavaScript", null);
        assertEquals("two()", shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void pageEventsReachJavaScript() {
        // With two entries and the current one last, canGoBack is true and canGoForward false in
        // the progress event.
        shadow.pushEntryToHistory("https://start/");
        shadow.pushEntryToHistory("https://example.com/");
        shadow.getWebViewClient().onPageStarted(browser, "https://example.com/", null);
        assertEquals("https://example.com/", lastEvent("onLoadStart").getString("url"));

        shadow.getWebChromeClient().onProgressChanged(browser, 40);
        ReadableMap progress = lastEvent("onLoadProgress");
        assertEquals("https://example.com/", progress.getString("url"));
        // Progress is sent as the browser reports it, 40 here, with the title and history flags
        // read at that moment.
        assertEquals(40, progress.getInt("progress"));
        assertEquals(browser.getTitle(), progress.getString("title"));
        assertTrue(progress.getBoolean("canGoBack"));
        assertFalse(progress.getBoolean("canGoForward"));

        shadow.getWebViewClient().onPageFinished(browser, "https://example.com/");
        assertEquals("https://example.com/", lastEvent("onLoad").getString("url"));
        // After each finished page the view runs a script that defines window.ReactNativeWebView
        // for the page.
        assertTrue(shadow.getLastEvaluatedJavascript().contains("window.ReactNativeWebView"));

        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // A main-frame error becomes onError with the request URL and the error's code and
        // description unchanged.
        shadow.getWebViewClient().onReceivedError(browser, request("https://example.com/", true), error);
        ReadableMap onError = lastEvent("onError");
        assertEquals("https://example.com/", onError.getString("url"));
        assertEquals(-2, onError.getInt("code"));
        assertEquals("net::ERR_NAME_NOT_RESOLVED", onError.getString("description"));

        // A sub-resource error, here an image that is not for the main frame, sends no event, so
        // the count stays the same.
        int sent = bridge.events.size();
        shadow.getWebViewClient().onReceivedError(browser, request("https://example.com/a.png", false), error);
        assertEquals(sent, bridge.events.size());
    }

    @Test
    public void pageMessageReachesJavaScript() throws Exception {
        // The view registers its message object under the name ReactNativeWebView; its class is
        // reached by reflection, and setAccessible lets the call through even if that class is not
        // public.
        Object bridgeObject = shadow.getJavascriptInterface("ReactNativeWebView");
        Method postMessage = bridgeObject.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(bridgeObject, "hello");
        // The string passed to postMessage arrives unchanged as the event's data.
        assertEquals("hello", lastEvent("onMessage").getString("data"));
    }

    @Test
    public void navigationWaitsForJavaScriptsAnswer() throws InterruptedException {
        // The first load gives a current URL to compare against after the navigation is held.
        setProps("source", JavaOnlyMap.of("uri", "https://example.com/"));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(browser, request("https://next/", true)));
        ReadableMap event = lastEvent("onShouldStartLoadWithRequest");
        assertEquals("https://next/", event.getString("url"));
        assertEquals("click", event.getString("navigationType"));
        assertEquals("https://example.com/", shadow.getLastLoadedUrl());

        // The answer comes from another thread, and the load it allows is posted to the main
        // looper, so nothing loads until that looper runs.
        Thread nativeModules = new Thread(() -> module.onShouldStartLoadWithRequestResponse(VIEW_ID, true));
        nativeModules.start();
        nativeModules.join();
        assertEquals("https://example.com/", shadow.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://next/", shadow.getLastLoadedUrl());

        shadow.getWebViewClient().shouldOverrideUrlLoading(browser, request("https://refused/", true));
        module.onShouldStartLoadWithRequestResponse(VIEW_ID, false);
        module.onShouldStartLoadWithRequestResponse(VIEW_ID, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://next/", shadow.getLastLoadedUrl());
    }

    @Test
    public void x5QueriesResolveWithQbSdksAnswers() {
        List<Object> answers = new ArrayList<>();
        // The list is read right after these calls, so each method must resolve before it returns,
        // in call order.
        module.isX5CoreReady(new PromiseImpl(args -> answers.add(args[0]), null));
        module.getX5CoreVersion(new PromiseImpl(args -> answers.add(args[0]), null));
        module.canLoadX5(new PromiseImpl(args -> answers.add(args[0]), null));
        module.isX5Core(new PromiseImpl(args -> answers.add(args[0]), null));
        // Expected values come from QbSdk itself, so the test holds whatever the SDK answers under
        // Robolectric.
        assertEquals(List.of(QbSdk.isTbsCoreInited(), QbSdk.getTbsVersion(bridge), QbSdk.canLoadX5(bridge), QbSdk.isX5Core()),
                answers);
    }
}
