/*
 * Holds effect names and modes in two parallel lists; add appends to both, so position i pairs
 * names.get(i) with modes.get(i).
 */
package com.km.repeater.videoeffect;

import java.util.LinkedList;
import java.util.List;

public class EffectList {
  public List<String> names = new LinkedList<>();
  public List<DrosteMode> modes = new LinkedList<>();

  public void add(String name, DrosteMode mode) {
    names.add(name);
    modes.add(mode);
  }
}
