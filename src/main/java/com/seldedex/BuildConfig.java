package com.seldedex;

/**
 * Build constants, read by name through ConfigUtil.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
