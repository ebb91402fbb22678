/*
 * A linear undo and redo history of bitmap states. add puts a state after the current one and drops
 * the states that could have been redone; undo and redo step back and forth through the states.
 * Each state is kept as a PNG file in the context's cache folder and read back when it is stepped
 * to; release deletes the files.
 */
package com.km.repeater.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class HistoryManager {

	private ArrayList<File> states = new ArrayList<File>();
	private int current = -1;
	private File folder;

	public HistoryManager(Context context) {
		folder = context.getCacheDir();
	}

	public void add(Bitmap bitmap) {
		while (states.size() > current + 1) {
			states.remove(states.size() - 1).delete();
		}
		try {
			File file = File.createTempFile("history", ".png", folder);
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			states.add(file);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		current++;
	}

	public boolean canUndo() {
		return current > 0;
	}

	public Bitmap undo() {
		return BitmapFactory.decodeFile(states.get(--current).getPath());
	}

	public boolean canRedo() {
		return current < states.size() - 1;
	}

	public Bitmap redo() {
		return BitmapFactory.decodeFile(states.get(++current).getPath());
	}

	public void release(Context context) {
		for (File state : states) {
			state.delete();
		}
		states.clear();
		current = -1;
	}
}
