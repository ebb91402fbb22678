/*
 * Stand-in for the renderer's base shader filter (not rebuilt here): it draws nothing.
 */
package com.km.gpuimage;

public class ImageFilter {
}
