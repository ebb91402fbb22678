/*
 * Stand-in for the Droste shader filters' base (not rebuilt here): it holds the effect's centre,
 * a point on the camera texture from 0 to 1 on each axis.
 */
package com.km.gpuimage;

import android.graphics.PointF;

public class DrosteFilter extends ImageFilter {

    private final PointF center = new PointF(0.5f, 0.5f);

    public void setCenter(PointF center) {
        this.center.set(center);
    }
}
