/*
 * Stand-in for the maker's base library (com.getui.gtc.*), which no registry serves: only the
 * members that the SDK calls.
 */
package com.getui.gtc.dim;

/** The host SDK's gate for device look-ups: every look-up runs through its get. */
public abstract class DimSource {
    public abstract <P, V> V get(P param, DimCallback<P, V> callback);
}
