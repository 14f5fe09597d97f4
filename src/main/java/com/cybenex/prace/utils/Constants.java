package com.cybenex.prace.utils;

/**
 * Marker interface implemented by the DAOs, services and some screens. It declares no constant:
 * none is referenced through it.
 */
public interface Constants {
}
