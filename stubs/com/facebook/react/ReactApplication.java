package com.facebook.react;

/**
 * Stand-in for React Native's ReactApplication (the bridge cannot load on this JVM): the
 * application that owns the React Native host.
 */
public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
