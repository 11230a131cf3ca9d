package org.unimodules.core.interfaces;

/**
 * Stand-in for the unimodules Package interface: a unimodule package listed by the app.
 */
public interface Package {
}
