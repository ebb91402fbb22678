/*
 * Fills a grid with one thumbnail per FlickrPhoto in the list it is given. Each cell view is
 * inflated once and then recycled, with its ImageView cached in a ViewHolder tag; Universal Image
 * Loader fetches the thumbnail URL into it, showing the loader drawable while loading or on
 * failure, and fades the image in once it arrives.
 */
package com.km.gallerylibrary.flickr.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.km.repeater.R;

import java.util.ArrayList;

public class FlickrPhotoAdapter extends ArrayAdapter<FlickrPhoto>
{
	private DisplayImageOptions displayOptions;
	private ArrayList<FlickrPhoto> photos = new ArrayList<FlickrPhoto>();
	public ImageLoader imageLoader = ImageLoader.getInstance();
	private Context context;
	private int layoutResId;

	public FlickrPhotoAdapter(Context context, int layoutResourceId, ArrayList<FlickrPhoto> data)
	{
		super(context, layoutResourceId, data);
		layoutResId = layoutResourceId;
		this.context = context;
		this.photos = data;
		// With disk caching, a thumbnail loaded earlier can show again without a new download;
		// ic_loader is shown both while loading and when loading fails.
		displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_loader).showImageOnFail(R.drawable.ic_loader).cacheOnDisk(true).build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			// Casting context to Activity means the adapter must be built with an Activity, as the
			// search fragment does with getActivity().
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(layoutResId, parent, false);
			holder = new ViewHolder();
			holder.imageView = convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		FlickrPhoto photo = photos.get(position);
		// The listener runs once the bitmap has been set, so the fade-in starts on the view that
		// actually received the image.
		imageLoader.displayImage(photo.getThumbnailUrl(), holder.imageView, displayOptions, new SimpleImageLoadingListener()
		{
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
			{
				view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
				super.onLoadingComplete(imageUri, view, loadedImage);
			}
		});
		return convertView;
	}

	static class ViewHolder
	{
		ImageView imageView;
	}
}
