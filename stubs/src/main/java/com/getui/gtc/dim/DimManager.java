/*
 * Stand-in for the maker's base library (com.getui.gtc.*), which no registry serves: only the
 * members that the SDK calls.
 */
package com.getui.gtc.dim;

/**
 * Device look-ups by key, run through the DimSource that the host SDK hands in. This stand-in
 * device has no advertising-id (oaid) service, nor any other look-up service, so every key reads
 * null.
 */
public final class DimManager {
    private static final DimManager INSTANCE = new DimManager();

    private volatile DimSource dimSource;

    private DimManager() {
    }

    public static DimManager getInstance() {
        return INSTANCE;
    }

    public void setDimSource(DimSource dimSource) {
        this.dimSource = dimSource;
    }

    public Object get(DimRequest request) {
        DimSource source = dimSource;
        if (source == null) {
            throw new IllegalStateException("no DimSource set for " + request.getKey());
        }
        return source.get(request, new DimCallback<DimRequest, Object>() {
            @Override
            public Object get(DimRequest param) {
                return null;
            }
        });
    }
}
