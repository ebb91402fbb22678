/*
 * Steps through a fixed list of four Droste effects using a static index, and builds a new filter
 * for the selected one. nextFilter and previousFilter move the index with wrap-around.
 * getCurrentName and getCurrentMode read the entry at that index, so they must follow one of those
 * calls or a reset to a valid index. getEffectList rebuilds the list on every call.
 */
package com.km.repeater.videoeffect;

import com.km.gpuimage.DrosteSpiralFilter;
import com.km.gpuimage.DrosteSpiralMovingFilter;
import com.km.gpuimage.DrosteSquareFilter;
import com.km.gpuimage.DrosteSquareMovingFilter;
import com.km.gpuimage.ImageFilter;

public class EffectManager {
  /**
   * Position in the effect list, shared by all callers; setting it to -1 makes the next nextFilter
   * pick entry 0. getCurrentName and getCurrentMode throw when it is outside 0..3.
   */
  public static int index;

  public static EffectList getEffectList() {
    EffectList list = new EffectList();
    list.add("Square Animation", DrosteMode.DROSTE_SQUARE_MOVING);
    list.add("Spiral Animation",  DrosteMode.DROSTE_SPIRAL_MOVING);
    list.add("Square", DrosteMode.DROSTE_SQUARE);
    list.add("Spiral",  DrosteMode.DROSTE_SPIRAL);


    return list;
  }


  /**
   * Returns a new filter instance on each call; the default branch returns a plain ImageFilter.
   */
  public static ImageFilter createFilter(DrosteMode mode) {
    switch (mode) {
      case DROSTE_SQUARE:
        return new DrosteSquareFilter();
      case DROSTE_SPIRAL:
        return new DrosteSpiralFilter();
      case DROSTE_SQUARE_MOVING:
        return new DrosteSquareMovingFilter();
      case DROSTE_SPIRAL_MOVING:
        return new DrosteSpiralMovingFilter();
      default:
        return new ImageFilter();
    }
  }

  public static String getCurrentName() {
    return getEffectList().names.get(index);
  }


  public static DrosteMode getCurrentMode() {
    return getEffectList().modes.get(index);

  }

  public static ImageFilter nextFilter() {
    EffectList effectList = getEffectList();

    // Wraps at the end: with four effects, index 3 goes to 0, and -1 also goes to 0.
    if (index < effectList.modes.size()-1) {
      index +=1;
    } else {
      index = 0;
    }

    return createFilter(effectList.modes.get(index));
  }

  public static ImageFilter previousFilter() {
    EffectList effectList = getEffectList();
    // Wraps at the start: index 0, or -1, goes to 3, the last entry.
    if(index>0){
      index-=1;
    }else{
      index = effectList.modes.size()-1;
    }
    return createFilter(effectList.modes.get(index));
  }
}
