/*
 * Drives the package on the JVM under Robolectric the way React Native would. StubBridge builds
 * the module and view manager from TencentWebViewPackage, the manager creates a view, and a source
 * prop sets the page to load. The browser callbacks for that page are then replayed, every event
 * the bridge kept is printed, and the answer to isX5CoreReady is printed too.
 */
package com.dordano.tencentwebview;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Does React Native's part: registers the package, creates the view, loads a page and calls the module. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        StubBridge bridge = new StubBridge(RuntimeEnvironment.getApplication(), new TencentWebViewPackage());
        TencentWebViewModule module = bridge.getNativeModule(TencentWebViewModule.class);
        // get(0) works because the package registers exactly one view manager.
        ViewManager manager = bridge.viewManagers.get(0);

        ThemedReactContext themedContext = new ThemedReactContext(bridge, bridge, "Example", 1);
        TencentWebView view = (TencentWebView) manager.createView(1, themedContext, null, null, null);
        ViewManagerPropertyUpdater.updateProps(manager, view, new ReactStylesDiffMap(
                JavaOnlyMap.of("source", JavaOnlyMap.of("uri", "https://example.com/"))));

        // The page loads: the browser calls the clients that the X5 SDK set on its inner WebView.
        WebView browser = (WebView) view.getView();
        ShadowWebView shadow = shadowOf(browser);
        // The callbacks below reuse the URL the source prop loaded, so the printed events name
        // that page.
        String url = shadow.getLastLoadedUrl();
        shadow.getWebViewClient().onPageStarted(browser, url, null);
        // A progress of 100 stands for a fully loaded page, sent before onPageFinished as a
        // browser would.
        shadow.getWebChromeClient().onProgressChanged(browser, 100);
        shadow.getWebViewClient().onPageFinished(browser, url);

        bridge.events.forEach(event -> System.out.println(event.name() + " " + event.map()));
        // PromiseImpl passes the resolved or rejected arguments as an array, and the value is its
        // first element.
        module.isX5CoreReady(new PromiseImpl(
                resolved -> System.out.println("isX5CoreReady resolved " + resolved[0]),
                rejected -> System.out.println("isX5CoreReady rejected " + rejected[0])));
    }
}
