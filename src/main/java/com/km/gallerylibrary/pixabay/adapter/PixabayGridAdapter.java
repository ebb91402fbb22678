/*
 * Binds each PixabayImage's preview URL into a grid cell through Universal Image Loader. Cells are
 * recycled: a layout is inflated only when the grid offers no old view, and the ImageView is kept
 * in a ViewHolder tag. The loader shows a placeholder while loading and on failure, caches files
 * on disk, and fades each cell in when its image arrives.
 */
package com.km.gallerylibrary.pixabay.adapter;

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
import com.km.gallerylibrary.pixabay.model.PixabayImage;
import com.km.repeater.R;

import java.util.ArrayList;

/**
 * The ArrayAdapter class represents a collection of base view
 * to display an array of pixabay image thumbnail.
 */
public class PixabayGridAdapter extends ArrayAdapter<PixabayImage> {

    private ArrayList<PixabayImage> items = new ArrayList<>();

    private int layoutResId;
    private Context context;

    public ImageLoader imageLoader = ImageLoader.getInstance();

    private DisplayImageOptions displayOptions;

    public PixabayGridAdapter(Context context, int layoutResId, ArrayList<PixabayImage> items) {
        super(context, layoutResId, items);
        this.layoutResId = layoutResId;
        this.context = context;
        // The same list is handed to the superclass, so items.get(position) and the ArrayAdapter's
        // count refer to the same entries.
        this.items = items;

        // Loading and failure share the ic_loader drawable, so a failed preview looks the same as
        // one still loading; disk caching lets previews shown again come from disk.
        this.displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_loader).showImageOnFail(R.drawable.ic_loader)
                .cacheOnDisk(true).build();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            // The context is cast to Activity, so the adapter must be built with an Activity; the
            // fragment passes getActivity().
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder();

            holder.imageView = convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PixabayImage item = items.get(position);

        // displayImage runs on every bind, recycled cells included, and the fade-in starts on each
        // completed load, including loads served from cache.
        imageLoader.displayImage(item.getPreviewUrl(), holder.imageView, displayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                view.startAnimation(AnimationUtils.loadAnimation(
                        context, android.R.anim.fade_in));

                super.onLoadingComplete(imageUri, view, loadedImage);
            }
        });
        return convertView;

    }

    static class ViewHolder {
        ImageView imageView;
    }

}
