/*
 * Stand-in for the maker's base library (com.getui.gtc.*), which no registry serves: only the
 * members that the SDK calls.
 */
package com.getui.gtc.dim;

/** Reads one device value for a parameter. */
public interface DimCallback<P, V> {
    V get(P param);
}
