/*
 * Feeds a RecyclerView with one row per album. Each row shows the album's image path as a
 * thumbnail through the shared Universal Image Loader, along with its title and a
 * transparent-to-black overlay. A tap hands the album bound to that row to the selection listener.
 * The list passed to the constructor is used directly, so its size and order must match what the
 * adapter was last notified about.
 */
package com.km.gallerylibrary.gallery.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.ThumbnailUtils;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.km.gallerylibrary.gallery.fragment.AlbumListFragment;
import com.km.gallerylibrary.gallery.galleryutils.GalleryImage;
import com.km.repeater.R;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter {

    /**
     * This is the same list object the caller passed in; getItemCount and binding read it
     * directly.
     */
    private final List<GalleryImage> albums;

    private final AlbumListFragment.OnAlbumSelectedListener listener;

    /**
     * One drawable instance is created here and set as the background of every row's gradient
     * view.
     */
    private GradientDrawable overlayGradient;

    private ImageLoader imageLoader;

    private DisplayImageOptions displayOptions;

    public AlbumAdapter(ArrayList<GalleryImage> items, AlbumListFragment.OnAlbumSelectedListener listener) {

        this.albums = items;
        this.listener = listener;
        overlayGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.TRANSPARENT, Color.BLACK});

        imageLoader = ImageLoader.getInstance();
        // Rows show the ic_loader drawable while loading and on failure. The pre-processor cuts
        // down each decoded bitmap, and disk caching is on.
        displayOptions = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.ic_loader)
                        .showImageOnFail(R.drawable.ic_loader)
                        .preProcessor(new BitmapProcessor() {
        @Override
        public Bitmap process(Bitmap bm) {
            // ThumbnailUtils scales and center-crops to exactly 140 by 140 pixels; for example, a
            // 4000x3000 photo keeps its central square, scaled down.
            return ThumbnailUtils.extractThumbnail(bm, 140, 140);
        }
        })
                        .cacheOnDisk(true)
                .build();
    }

    /**
     * The raw-typed adapter receives a plain ViewHolder; the cast holds because onCreateViewHolder
     * only ever creates AlbumViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((AlbumViewHolder) holder, position);
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_album, parent, false);
        return new AlbumViewHolder(view);
    }

    /**
     * The album is stored on the holder so the click handler reads the row's current album when
     * tapped, rather than a position captured at bind time.
     */
    public void onBindViewHolder(final AlbumViewHolder holder, int position) {
        holder.album = albums.get(position);

        imageLoader.displayImage("file://" + albums.get(position).getImagePath(), holder.thumbnail, displayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
            }
        });

        holder.albumName.setText(albums.get(position).getTitle());
        holder.gradientView.setBackgroundDrawable(overlayGradient);

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is null when none was passed to the constructor, and taps are then
                // ignored.
                if (null != listener) {
                    // Notify the listener that an album has been selected.
                    listener.onAlbumSelected(holder.album);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    /**
     * Caches the row's views, looked up once per inflated layout, plus the album last bound to the
     * row.
     */
    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public GalleryImage album;
        public ImageView thumbnail;
        public TextView albumName;
        public ImageView gradientView;

        public AlbumViewHolder(View view) {
            super(view);
            root = view;
            thumbnail = view.findViewById(R.id.imageView1);
            albumName = view.findViewById(R.id.albumName);
            gradientView = view.findViewById(R.id.imageViewgradient);
        }
    }
}
