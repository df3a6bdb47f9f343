package com.x1y9.app;

import com.x1y9.beautify.R;

/**
 * Attribute arrays for obtainStyledAttributes, in the order their indexes are read.
 */
public final class Styleables {
    /** Index 0 is alphaSlider and index 1 is hexValue. */
    public static final int[] ColorPickerPreference = {R.attr.alphaSlider, R.attr.hexValue};

    private Styleables() {
    }
}
