/*
 * Stand-in for the moving Droste spiral shader filter (not rebuilt here).
 */
package com.km.gpuimage;

public class DrosteSpiralMovingFilter extends DrosteFilter {
}
