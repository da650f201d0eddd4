package com.brasatec.shequ;

/**
 * The floating ball's link back to the community screen.
 */
public final class DynamicActivityHolder implements TouchCallback {
    public final DynamicActivity activity;

    public DynamicActivityHolder(DynamicActivity activity) {
        this.activity = activity;
    }
}
