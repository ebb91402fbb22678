/*
 * Stand-in for the moving nested squares shader filter (not rebuilt here).
 */
package com.km.gpuimage;

public class DrosteSquareMovingFilter extends DrosteFilter {
}
