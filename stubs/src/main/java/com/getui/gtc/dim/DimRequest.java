/*
 * Stand-in for the maker's base library (com.getui.gtc.*), which no registry serves: only the
 * members that the SDK calls.
 */
package com.getui.gtc.dim;

public final class DimRequest {
    private final String key;
    private final Caller caller;

    private DimRequest(String key, Caller caller) {
        this.key = key;
        this.caller = caller;
    }

    public String getKey() {
        return key;
    }

    public static final class Builder {
        private String key;
        private Caller caller;

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder caller(Caller caller) {
            this.caller = caller;
            return this;
        }

        public DimRequest build() {
            return new DimRequest(key, caller);
        }
    }
}
