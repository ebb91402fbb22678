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

import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.b.a.b.f.c;
import com.km.repeater.R;

import java.util.ArrayList;

public class FlickrPhotoAdapter extends ArrayAdapter<FlickrPhoto>
{
	private c_2 displayOptions;
	private ArrayList<FlickrPhoto> photos = new ArrayList<FlickrPhoto>();
	public d_2 imageLoader = d_2.a();
	private Context context;
	private int layoutResId;

	public FlickrPhotoAdapter(Context context, int layoutResourceId, ArrayList<FlickrPhoto> data)
	{
		super(context, layoutResourceId, data);
		layoutResId = layoutResourceId;
		this.context = context;
		this.photos = data;
		displayOptions = new c_2.a().a(R.drawable.ic_loader).c(R.drawable.ic_loader).b(true).c();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(layoutResId, parent, false);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		FlickrPhoto s = photos.get(position);
		imageLoader.a(s.getThumbnailUrl(), holder.imageView, displayOptions, new c()
		{
			@Override
			public void a(String imageUri, View view, Bitmap loadedImage)
			{
				view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
				super.a(imageUri, view, loadedImage);
			}
		});
		return convertView;
	}

	static class ViewHolder
	{
		ImageView imageView;
	}
}
