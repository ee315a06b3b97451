package com.DordeNia;

import android.support.v4.view.animation.PathInterpolatorCompat;
import android.view.animation.Interpolator;

/**
 * Ease curve defined by the cubic Bezier control points (0.25, 0.1) and (0.25, 1).
 */
final class CubicEaseInterpolator implements Interpolator {
    /**
     * Built once and shared, since the curve is fixed.
     */
    private static final Interpolator easeInterpolator =
            PathInterpolatorCompat.create(0.25f, 0.1f, 0.25f, 1);

    /**
     * dt is the linear fraction 0..1; the result follows the fixed Bezier curve.
     */
    @Override
    public float getInterpolation(float dt) {
        return easeInterpolator.getInterpolation(dt);
    }
}
