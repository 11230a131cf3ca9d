package com.seldedex.generated;

import org.unimodules.core.interfaces.Package;

import java.util.ArrayList;
import java.util.List;

/**
 * The unimodule packages of the app: none are part of it.
 */
public class BasePackageList {
    public List<Package> getPackageList() {
        // A new empty list, so no unimodule package is registered.
        return new ArrayList<>();
    }
}
