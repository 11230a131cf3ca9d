package org.unimodules.adapters.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the unimodules ModuleRegistryAdapter: the React package over the unimodule
 * packages. Their modules are view and JS glue that needs the real React Native, so none are
 * created here.
 */
public class ModuleRegistryAdapter implements ReactPackage {
    /**
     * The provider is ignored, unlike the real adapter.
     */
    public ModuleRegistryAdapter(ReactModuleRegistryProvider moduleRegistryProvider) {
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return new ArrayList<>();
    }
}
