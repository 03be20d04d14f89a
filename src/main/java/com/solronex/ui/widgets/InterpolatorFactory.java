package com.solronex.ui.widgets;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * The easing of the spinner pulses (SpinnerDrawer): slow at both ends, fast in the middle.
 */
final class InterpolatorFactory {

    static Interpolator create() {
        return new AccelerateDecelerateInterpolator();
    }
}
