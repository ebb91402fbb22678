/*
 * Loads an animation resource, attaches the given listener and starts the animation on the view at
 * once.
 */
package com.km.repeater.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

public class AnimationHelper {
	 public static void startAnimation(Context context, View v,int id,AnimationListener listener){
		 Animation animation = AnimationUtils.loadAnimation(context, id);
		 animation.setAnimationListener(listener);
		 v.startAnimation(animation);
	 }
 }
