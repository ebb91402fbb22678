/*
 * Stand-in for the still Droste spiral shader filter (not rebuilt here).
 */
package com.km.gpuimage;

public class DrosteSpiralFilter extends DrosteFilter {
}
