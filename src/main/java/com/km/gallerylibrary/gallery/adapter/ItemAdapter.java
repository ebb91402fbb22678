/*
 * Feeds a RecyclerView with one thumbnail per image file path and reports a tapped row's path to
 * the selection listener. Thumbnails go through the shared Universal Image Loader with the same
 * placeholder, 140-pixel crop and disk caching as the album rows.
 */
package com.km.gallerylibrary.gallery.adapter;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.km.gallerylibrary.gallery.fragment.ItemListFragment;
import com.km.repeater.R;

import java.util.ArrayList;

public class ItemAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference: this is the list object the caller passed, read on every bind and count.
     */
    private final ArrayList<String> items;

    private final ItemListFragment.OnItemSelectedListener listener;

    private ImageLoader imageLoader;
    private final DisplayImageOptions displayOptions;

    public ItemAdapter(ArrayList<String> items, ItemListFragment.OnItemSelectedListener listener) {
        this.items = items;
        this.listener = listener;
        imageLoader = ImageLoader.getInstance();
        // The placeholder drawable stands in both while loading and on failure. The pre-processor
        // crops each decoded bitmap to a centered 140 by 140 square.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_loader)
                .showImageOnFail(R.drawable.ic_loader)
                .preProcessor(new BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bm) {
                        return ThumbnailUtils.extractThumbnail(bm, 140, 140);
                    }
                })
                .cacheOnDisk(true)
                .build();
    }

    /**
     * The cast is sound because onCreateViewHolder creates only ItemViewHolder instances.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((ItemViewHolder) holder, position);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_item, parent, false);
        return new ItemViewHolder(view);
    }

    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        // The path is kept on the holder so a later tap reports the path currently bound to this
        // row.
        holder.path = items.get(position);

        imageLoader.displayImage("file://" + items.get(position), holder.thumbnail, displayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
            }
        });

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, taps do nothing.
                if (null != listener) {
                    // Notify the listener that an image has been selected.
                    listener.onItemSelected(holder.path);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the row's root view and thumbnail, found once at inflation, and the path last bound to
     * the row.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public ImageView thumbnail;
        public String path;

        public ItemViewHolder(View view) {
            super(view);
            root = view;
            thumbnail = view.findViewById(R.id.imageView1);
        }
    }
}
