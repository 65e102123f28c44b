// Stand-in for MPAndroidChart's Easing (com.github.mikephil.charting.animation.Easing); not the library's code.
// Names the speed curve of a chart animation.
package com.github.mikephil.charting.animation;

public class Easing {

    private Easing() {
    }

    public enum EasingOption {
        /** Speeds up over the first half and slows down over the second. */
        EaseInOutQuad
    }
}
