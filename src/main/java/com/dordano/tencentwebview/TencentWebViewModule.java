/*
 * Native module that answers JavaScript's questions about the X5 engine and relays navigation
 * decisions back to web views. TencentWebView stores a callback here under its React id when a
 * link is clicked. JavaScript then calls onShouldStartLoadWithRequestResponse with that id, which
 * removes the callback and runs it.
 */
package com.dordano.tencentwebview;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.tencent.smtt.sdk.QbSdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@ReactModule(name = TencentWebViewModule.NAME)
public class TencentWebViewModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private static final String TAG = "TencentWebViewModule";
    static final String NAME = "TencentWebViewModule";
    private ReactApplicationContext reactContext;

    /**
     * Concurrent because views write from the UI thread while answers arrive on the module's
     * thread. There is one slot per view, so a second click before the answer replaces the first
     * callback.
     */
    private Map<Integer, ShouldStartLoadCallback> pendingCallbacks = new ConcurrentHashMap<>();

    public TencentWebViewModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void isX5CoreReady(Promise promise) {
        promise.resolve(QbSdk.isTbsCoreInited());
    }

    @ReactMethod
    public void getX5CoreVersion(Promise promise) {
        // Any SDK exception becomes a rejection with code X5_VERSION_ERROR, so the promise is
        // always settled.
        try {
            int version = QbSdk.getTbsVersion(reactContext);
            promise.resolve(version);
        } catch (Exception e) {
            promise.reject("X5_VERSION_ERROR", "Failed to get X5 version", e);
        }
    }

    public void setPendingCallback(int webViewId, ShouldStartLoadCallback callback) {
        pendingCallbacks.put(webViewId, callback);
    }

    @ReactMethod
    public void onShouldStartLoadWithRequestResponse(int webViewId, boolean shouldStartLoad) {
        // remove makes each answer one-shot: a repeated or unknown id finds nothing and is
        // ignored.
        ShouldStartLoadCallback callback = pendingCallbacks.remove(webViewId);
        if (callback != null) {
            callback.onShouldStartLoad(shouldStartLoad);
        }
    }

    @ReactMethod
    public void canLoadX5(Promise promise) {
        promise.resolve(QbSdk.canLoadX5(reactContext));
    }

    @ReactMethod
    public void isX5Core(Promise promise) {
        promise.resolve(QbSdk.isX5Core());
    }

    // LifecycleEventListener methods
    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
    }
}
