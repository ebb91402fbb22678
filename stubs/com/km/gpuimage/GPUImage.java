/*
 * Stand-in for the OpenGL renderer behind GPUImageView (not rebuilt here). It takes the camera it
 * is given and starts its preview; no frame is rendered.
 */
package com.km.gpuimage;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class GPUImage {

    private Camera camera;

    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        this.camera = camera;
        camera.startPreview();
    }
}
