/*
 * Screen orientations; opposite gives LANDSCAPE for PORTRAIT and PORTRAIT for anything else, BOTH
 * included.
 */
package com.purplebrain.adbuddiz.sdk.model;

public enum Orientation {
    PORTRAIT,
    LANDSCAPE,
    BOTH;

    public static Orientation opposite(Orientation orientation) {
        return (orientation == PORTRAIT) ? LANDSCAPE : PORTRAIT;
    }
}
