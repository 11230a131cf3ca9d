package org.unimodules.adapters.react;

import org.unimodules.core.interfaces.Package;

import java.util.List;

/**
 * Stand-in for the unimodules ReactModuleRegistryProvider: the registry over the app's unimodule
 * packages, which ModuleRegistryAdapter (a stand-in too) creates no modules from.
 */
public class ReactModuleRegistryProvider {
    public ReactModuleRegistryProvider(List<Package> packages, List<?> singletonModules) {
    }
}
