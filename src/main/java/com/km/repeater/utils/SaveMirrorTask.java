/*
 * Saves a bitmap as a JPEG in the background, then opens the share screen with its path. The
 * target folder is chosen when the task is constructed. The timestamped file name and a blocking
 * progress dialog are set up on the UI thread before the work starts. doInBackground writes the
 * file and registers it with the MediaStore, and onPostExecute reports the outcome, starts
 * ShareActivity on success and, if asked, recycles the bitmap.
 */
package com.km.repeater.utils;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.widget.Toast;

import com.km.repeater.R;
import com.km.repeater.ShareActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveMirrorTask extends AsyncTask<Void, Void, Void> {

	private Bitmap bitmap;
	private File imageFile;
	private ProgressDialog progressDialog;
	private boolean recycleAfterSave = true;
	private final Context context;
	private boolean shareOnSave = false;

	private File saveDirectory = getSaveDirectory();

	private boolean saveSucceeded = false;

	public SaveMirrorTask(Context context, Bitmap bitmap, boolean shareOnSave, boolean recycle) {
		this.context = context;
		this.bitmap = bitmap;
		this.shareOnSave = shareOnSave;
		this.recycleAfterSave = recycle;
	}

	@Override
	protected void onPreExecute() {
		// The millisecond timestamp gives each save its own file name unless two saves happen
		// within the same millisecond.
		String imageName = context.getString(R.string.app_name) + System.currentTimeMillis() + ".jpg";
		imageFile = new File(saveDirectory, imageName);
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(context.getString(R.string.saving_image));
		progressDialog.show();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// A recycled bitmap cannot be compressed; returning here leaves saveSucceeded false, so
		// the failure toast is shown.
		if (bitmap.isRecycled()) {
			return null;
		}
		if (!imageFile.getParentFile().exists()) {
			imageFile.getParentFile().mkdirs();
		}
		try {
			try (FileOutputStream fos = new FileOutputStream(imageFile)) {
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
					throw new IOException("The JPEG could not be encoded");
				}
				fos.flush();
			}

			// This is set before the MediaStore insert, but any exception there resets it, so the
			// outcome counts as failed even though the file was written.
			saveSucceeded = true;

			// Insert into MediaStore.
			ContentValues values = new ContentValues();
			values.put(ImageColumns.DATA, imageFile.getPath());
			values.put(ImageColumns.DATE_TAKEN, imageFile.lastModified());
			context.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
			context.getContentResolver().notifyChange(Uri.parse("file://" + imageFile.getPath()), null);
		} catch (Exception e) {
			e.printStackTrace();
			saveSucceeded = false;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		progressDialog.dismiss();
		if (saveSucceeded) {

			Toast.makeText(context, context.getString(R.string.msg_photo_saved), Toast.LENGTH_LONG).show();
			Intent intent = new Intent(context, ShareActivity.class);
			// ShareActivity receives the absolute file path under the extra key imageUrl.
			intent.putExtra("imageUrl", imageFile.getAbsolutePath());
			context.startActivity(intent);
			
		} else {
			Toast.makeText(context, context.getString(R.string.msg_saving_failed), Toast.LENGTH_LONG).show();
		}
		
		// Recycles whether or not the save worked, so a caller that passes recycle true must not
		// use the bitmap afterwards.
		if ((bitmap != null) && (recycleAfterSave)) {
			bitmap.recycle();
			bitmap = null;
		}
		super.onPostExecute(result);
	}

	public static File getSaveDirectory() {
		// Prefers DCIM/Camera when it exists as a directory; if no folder is picked from the DCIM
		// listing, the public Pictures directory is used.
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File camera = new File(dcim, "Camera");
		if (camera.exists() && camera.isDirectory()) {
			return camera;
		} else {
			File fullestFolder = null;
			File[] list = dcim.listFiles();
			if (list != null && list.length > 0) {
				int max = 0;
				for (File f : list) {
					if (f.isDirectory() && f.listFiles().length > max && !f.getName().equalsIgnoreCase(".thumbnails") && !f.getName().equalsIgnoreCase("Facebook")) {
						max = f.listFiles().length;
						fullestFolder = f;
					}
				}
			}
			if (null != fullestFolder) {
				return fullestFolder;
			} else {
				return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			}
		}
	}
}
