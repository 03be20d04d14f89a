/*
 * Single-method contract for applying whatever orientation is currently being forced.
 */
package com.garrotor.advert.mraid;

public interface OrientationApplier {

    void applyForcedOrientation();

}
