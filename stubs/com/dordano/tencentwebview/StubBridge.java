package com.dordano.tencentwebview;

import android.content.Context;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for React Native's bridge and its JavaScript side, which can't run on the JVM: it holds
 * the native modules and view managers of the packages it is given, and keeps each event that
 * reaches JavaScript.
 */
public class StubBridge extends BridgeReactContext {
    public record Event(int viewId, String name, ReadableMap map) {
    }

    public final List<Event> events = new ArrayList<>();
    public final List<ViewManager> viewManagers = new ArrayList<>();
    private final List<NativeModule> modules = new ArrayList<>();

    public StubBridge(Context base, ReactPackage... packages) {
        super(base);
        for (ReactPackage reactPackage : packages) {
            modules.addAll(reactPackage.createNativeModules(this));
            viewManagers.addAll(reactPackage.createViewManagers(this));
        }
    }

    @Override
    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : modules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleClass) {
        if (moduleClass != RCTEventEmitter.class) {
            return super.getJSModule(moduleClass);
        }
        return moduleClass.cast(new RCTEventEmitter() {
            @Override
            public void receiveEvent(int viewId, String eventName, WritableMap event) {
                events.add(new Event(viewId, eventName, event));
            }

            // receiveTouches drops the touches here, where React Native's own emitter passes them
            // to JavaScript, and receiveEvent only stores each event in events instead of
            // delivering it.
            @Override
            public void receiveTouches(String eventName, WritableArray touches, WritableArray changedIndices) {
            }
        });
    }
}
