/*
 * Grid adapter that shows each UnsplashPhoto's regular-size image. It recycles row views through a
 * ViewHolder and loads images asynchronously with Universal Image Loader, which caches them on
 * disk and fades each one in when it arrives.
 */
package com.km.gallerylibrary.unsplash.adapter;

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
import com.km.gallerylibrary.unsplash.model.UnsplashPhoto;
import com.km.repeater.R;

import java.util.ArrayList;

public class UnsplashImageAdapter extends ArrayAdapter<UnsplashPhoto>{

    private int layoutResId;
    private Context context;
    private ArrayList<UnsplashPhoto> photos = new ArrayList<>();
    private DisplayImageOptions displayOptions;
    public ImageLoader imageLoader;

    /**
     * context must be an Activity, since getView casts it to get a layout inflater. The shared
     * ImageLoader instance must be initialised with a configuration before displayImage is called.
     */
    public UnsplashImageAdapter(Context context, int layoutResource, ArrayList<UnsplashPhoto> photos) {
        super(context, layoutResource, photos);

        imageLoader = ImageLoader.getInstance();
        layoutResId = layoutResource;
        this.context = context;
        this.photos = photos;

        // The loader drawable is used both while an image loads and when loading fails.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_loader)
                .showImageOnFail(R.drawable.ic_loader)
                .cacheOnDisk(true)
                .build();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = null;
        final ViewHolder holder;

        // A new row is inflated only when there is no recycled view; otherwise the holder kept in
        // the view's tag avoids another findViewById.
        if (convertView == null) {
            inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResId, parent, false);

            holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.image);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UnsplashPhoto photo = photos.get(position);

        // The loader ties each view to the latest URI requested for it, so a late image meant for
        // an earlier row is not shown on the recycled view.
        imageLoader.displayImage(photo.getRegularUrl(), holder.imageView, displayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String uri, final View view, Bitmap loadedBitmap) {
                // The fade runs only on success; on failure the view keeps the loader drawable
                // with no animation.
                view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
                super.onLoadingComplete(uri,view,loadedBitmap);
            }
        } );

        return convertView;
    }

    static class ViewHolder {
        ImageView imageView;
    }



}
