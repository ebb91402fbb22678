/*
 * Stand-in for the still nested squares shader filter (not rebuilt here).
 */
package com.km.gpuimage;

public class DrosteSquareFilter extends DrosteFilter {
}
