package com.facebook.react.bridge;

/**
 * Stand-in for React Native's WritableMap: a JS object built on the native side.
 */
public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    WritableMap copy();
}
