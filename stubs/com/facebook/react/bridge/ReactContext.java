package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for React Native's ReactContext: holds the native modules, the resumed activity (until
 * it is destroyed) and the bundle source it loaded. No JS engine runs here, so the JS side that
 * getJSModule returns keeps every call it gets (its arguments: event name and data) for a run to read.
 */
public class ReactContext extends ContextWrapper {
    private final List<NativeModule> mNativeModules = new ArrayList<>();
    private final List<Object[]> mJSCalls = Collections.synchronizedList(new ArrayList<Object[]>());
    private Activity mCurrentActivity;
    private String mSourceURL;

    public ReactContext(Context base) {
        super(base);
    }

    public void addNativeModules(List<NativeModule> nativeModules) {
        mNativeModules.addAll(nativeModules);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        for (NativeModule nativeModule : mNativeModules) {
            if (nativeModuleInterface.isInstance(nativeModule)) {
                return nativeModuleInterface.cast(nativeModule);
            }
        }
        return null;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // args is null for a method without parameters.
                        mJSCalls.add(args);
                        return null;
                    }
                }));
    }

    public List<Object[]> getJSCalls() {
        return mJSCalls;
    }

    /**
     * Unlike React Native, no lifecycle listeners are notified.
     */
    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
    }

    /** The resumed activity was destroyed: there is no current activity until another resumes. */
    public void onHostDestroy() {
        mCurrentActivity = null;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setSourceURL(String sourceURL) {
        mSourceURL = sourceURL;
    }

    public String getSourceURL() {
        return mSourceURL;
    }
}
