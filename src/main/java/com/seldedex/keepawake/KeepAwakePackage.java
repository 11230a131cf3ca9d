package com.seldedex.keepawake;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Keep awake package: its native modules are not part of this code, so it registers none.
 */
public class KeepAwakePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A fresh mutable list each call, so callers can append without sharing state.
        return new ArrayList<>();
    }
}
