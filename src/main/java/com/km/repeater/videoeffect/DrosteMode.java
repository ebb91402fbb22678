/*
 * Lists the four Droste effects; the camera screen saves the two MOVING modes as GIFs.
 */
package com.km.repeater.videoeffect;

public enum DrosteMode {
  DROSTE_SQUARE,
  DROSTE_SPIRAL,
  DROSTE_SQUARE_MOVING,
  DROSTE_SPIRAL_MOVING
}
