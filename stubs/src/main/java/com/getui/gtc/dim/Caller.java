/*
 * Stand-in for the maker's base library (com.getui.gtc.*), which no registry serves: only the
 * members that the SDK calls.
 */
package com.getui.gtc.dim;

/** Who asks for a device value. */
public enum Caller {
    ONEID
}
