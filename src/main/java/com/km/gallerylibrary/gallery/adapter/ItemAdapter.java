package com.km.gallerylibrary.gallery.adapter;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.b.a.b.f.c;
import com.km.gallerylibrary.gallery.fragment.ItemListFragment;
import com.km.repeater.R;

import java.util.ArrayList;

/**
 * Adapter over the image file paths of one album. Each cell shows only a thumbnail.
 */
public class ItemAdapter extends RecyclerView.a {

    private final ArrayList<String> items;

    private final ItemListFragment.OnItemSelectedListener listener;

    private d_2 imageLoader;
    private final c_2 displayOptions;

    public ItemAdapter(ArrayList<String> items, ItemListFragment.OnItemSelectedListener listener) {
        this.items = items;
        this.listener = listener;
        imageLoader = d_2.a();
        displayOptions = new c_2.a()
                .a(R.drawable.ic_loader)
                .c(R.drawable.ic_loader)
                .a(new com.b.a.b.g.a() {
                    @Override
                    public Bitmap a(Bitmap bm) {
                        // Scales and centre-crops every decoded bitmap to 140 by 140 pixels,
                        // whatever the source size.
                        return ThumbnailUtils.extractThumbnail(bm, 140, 140);
                    }
                })
                .b(true)
                .c();
    }

    @Override
    public void a(RecyclerView.w holder, int position) {
        // This cast holds because the creating override below only ever returns ItemViewHolder.
        onBindViewHolder((ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.w b(ViewGroup parent, int viewType) {
        return onCreateViewHolder(parent, viewType);
    }

    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_item, parent, false);
        return new ItemViewHolder(view);
    }

    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        // The path is kept on the holder so a click reports the image bound last, even after the
        // holder is recycled.
        holder.path = items.get(position);

        imageLoader.a("file://" + items.get(position), holder.thumbnail, displayOptions, new c() {
            @Override
            public void a(String imageUri, View view, Bitmap loadedImage) {
                super.a(imageUri, view, loadedImage);
            }
        });

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener attached when the adapter was built, clicks do nothing.
                if (null != listener) {
                    // Notify the listener that an image has been selected.
                    listener.onItemSelected(holder.path);
                }
            }
        });
    }

    @Override
    public int a() {
        return items.size();
    }

    public class ItemViewHolder extends RecyclerView.w {
        public final View root;
        public ImageView thumbnail;
        public String path;

        public ItemViewHolder(View view) {
            super(view);
            root = view;
            thumbnail = (ImageView) view.findViewById(R.id.imageView1);
        }
    }
}
