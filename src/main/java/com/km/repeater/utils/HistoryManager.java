/*
 * A linear undo and redo history of bitmap states. add puts a state after the current one and drops
 * the states that could have been redone; undo and redo step back and forth through the states.
 */
package com.km.repeater.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

public class HistoryManager {

	private ArrayList<Bitmap> states = new ArrayList<Bitmap>();
	private int current = -1;

	public HistoryManager(Context context) {
	}

	public void add(Bitmap bitmap) {
		while (states.size() > current + 1) {
			states.remove(states.size() - 1);
		}
		states.add(bitmap);
		current++;
	}

	public boolean canUndo() {
		return current > 0;
	}

	public Bitmap undo() {
		return states.get(--current);
	}

	public boolean canRedo() {
		return current < states.size() - 1;
	}

	public Bitmap redo() {
		return states.get(++current);
	}

	public void release(Context context) {
		for (Bitmap state : states) {
			state.recycle();
		}
		states.clear();
		current = -1;
	}
}
