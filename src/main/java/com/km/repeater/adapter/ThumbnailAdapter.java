/*
 * Shows a list of ImageItem entries in the rows of an AbsListView, loading each item's file path
 * as a thumbnail through the Universal Image Loader singleton. getView reuses inflated rows
 * through a ViewHolder kept in the row's tag, then starts an image load with display options built
 * once in the constructor.
 */
package com.km.repeater.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.km.repeater.R;
import com.km.repeater.model.ImageItem;

import java.util.ArrayList;

public class ThumbnailAdapter extends ArrayAdapter<ImageItem> {

	private int layoutResource;
	private Context context;
	private ArrayList<ImageItem> items = new ArrayList<ImageItem>();
	public ImageLoader imageLoader;
	DisplayImageOptions displayOptions;

	public ThumbnailAdapter(Context context, int layoutResource,ArrayList<ImageItem> items) {
		super(context, layoutResource,items);
		this.layoutResource = layoutResource;
		this.context = context;
		this.items = items;
		imageLoader = ImageLoader.getInstance();
		// One options object serves every row: it shows ic_loader while a load is pending, caches
		// in memory and on disc, and scales each image to the exact target size.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_loader)
				.cacheInMemory().cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY)
				.build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {

			// The cast means the adapter must be built with an Activity as its context; any other
			// Context throws ClassCastException on the first new row.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(layoutResource, parent, false);

			holder = new ViewHolder();
			holder.titleView = convertView.findViewById(R.id.text);
			holder.imageView = convertView.findViewById(R.id.image);

			// A recycled row hands its holder back through the tag, so findViewById runs only once
			// per inflated row.
			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		// For a position at or past the list size no load starts, so a recycled row keeps the
		// image it last showed.
		if(items != null && (position < items.size()))
		{
			ImageItem item = items.get(position);
			try {
				imageLoader.displayImage("file:///" + item.getPath(), holder.imageView, displayOptions);
			}catch (Exception e) {
			}
		}

		// Each row takes a quarter of the screen height
		convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, context.getResources().getDisplayMetrics().heightPixels/4));

		return convertView;
	}




	static class ViewHolder {
		TextView titleView;
		ImageView imageView;
	}
}
