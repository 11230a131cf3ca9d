package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the PackageList that React Native's tooling generates from the autolinked
 * libraries; none are linked here, so the list starts empty (and can be added to).
 */
public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public List<ReactPackage> getPackages() {
        // Empty here. React Native's generated list always includes MainReactPackage.
        return new ArrayList<>();
    }
}
