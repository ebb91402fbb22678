/*
 * Shared state of the cut and edit screens: the folder and file-name suffixes under which a cut and
 * its edits are kept, the effect buttons of the advance editor, and the bitmaps its effects start
 * from. originalBitmap is the edited image without effects: EraseView sets it to the loaded image and
 * keeps it in step with every erase or restore stroke.
 */
package com.km.repeater.common;

import android.graphics.Bitmap;
import android.os.Environment;

import com.km.repeater.R;

public class BitmapHolder {

	public static String editDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Repeater/.temp";
	// A cut is saved as <time><cropSuffix>.png; the advance editor keeps its full edit under the same
	// name, and the view-size uncut image it restores from under <time><adderSuffix>.png.
	public static String cropSuffix = "_crop";
	public static String editedSuffix = "_crop";
	public static String adderSuffix = "_view";
	// The cut screen saves each cut here too, under the same name; the saved-cuts list reads this folder.
	public static String outputFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Repeater/Cuts";

	// A free-form or smart-cut stroke that ends this close to its start closes itself.
	public static int touchSlop;
	// The help demo's smart-cut brush width.
	public static int strokeWidth;

	public static int[] effectButtons = { R.drawable.originalbutton, R.drawable.blackwhitebutton,
			R.drawable.oldphotobutton, R.drawable.sepiabutton, R.drawable.horizontalbutton,
			R.drawable.verticalbutton };

	public static Bitmap effectBitmap;
	public static Bitmap originalBitmap;
	public static Bitmap currentBitmap;
}
