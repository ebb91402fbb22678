/*
 * Lists every image bucket in the device's external media store as an album, laid out as a
 * vertical list or a grid depending on the column count argument. Albums are read once in
 * onCreate, so the list reflects the store at that moment, and are handed to AlbumAdapter when the
 * view is built. Selection flows from the adapter to whichever OnAlbumSelectedListener was
 * attached. attachListener must run before onCreateView for the adapter to receive it, because the
 * adapter keeps the listener it was built with.
 */
package com.km.gallerylibrary.gallery.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.km.gallerylibrary.gallery.adapter.AlbumAdapter;
import com.km.gallerylibrary.gallery.galleryutils.GalleryImage;
import com.km.repeater.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * A fragment representing a list of albums.
 */
public class AlbumListFragment extends Fragment {
    /**
     * Stays 1, giving a single-column list, unless the column-count argument is present.
     */
    private int columnCount = 1;
    private OnAlbumSelectedListener listener;
    private ArrayList<GalleryImage> albums;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AlbumListFragment() {
    }

    /**
     * The count travels in the arguments bundle so it is still there when the framework recreates
     * the fragment through the empty constructor.
     */
    public static AlbumListFragment newInstance(int columnCount) {
        AlbumListFragment fragment = new AlbumListFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            columnCount = getArguments().getInt("column-count");
        }
        // The media query runs on the main thread during creation. A context is available here
        // because onCreate follows attachment.
        loadAlbums();
    }

    /**
     * Builds one entry per bucket display name. Rows come newest first, so each album keeps its
     * newest image as its image path. The result is then sorted by name.
     */
    private void loadAlbums() {
        albums = new ArrayList<>();

        final String[] projection = {MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.BUCKET_ID};

        final Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null,
                null,
                MediaStore.Images.Media.DATE_TAKEN + " DESC ");
        // Duplicates are removed by display name, not bucket id: two folders sharing a name
        // collapse into one entry that keeps the newest row's bucket id.
        HashSet<String> albumNames = new HashSet<>();
        if (cursor != null) {
            for (int i = 0; i < cursor.getCount(); i++) {
                GalleryImage album = new GalleryImage();
                cursor.moveToPosition(i);
                int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int bucketNameColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                int bucketIdcolumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
                int imageIdColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                String bucketName = cursor.getString(bucketNameColumn);
                album.setTitle(bucketName);
                album.setImagePath(cursor.getString(dataColumn));
                album.bucketId = cursor.getString(bucketIdcolumn);
                // add returns true only for a name not yet seen, so only the first, newest row of
                // each name becomes an entry; a null name is kept once as well.
                if (albumNames.add(bucketName)) {
                    albums.add(album);
                      }
            }
            cursor.close();
        }

        if (albums.size() > 0) {

            // Comparison ignores case and treats a null title as empty. For example, "camera"
            // sorts before "Download", and an untitled album comes first.
            Collections.sort(albums, new Comparator() {

                @Override
                public int compare(Object o1, Object o2) {
                    return compareByName(((GalleryImage) o1), ((GalleryImage) o2));
                }

                public int compareByName(GalleryImage left, GalleryImage right) {
                    return (left.getTitle() == null ? "" : left.getTitle()).compareToIgnoreCase(right.getTitle() == null ? "" : right.getTitle());
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album_list, container, false);
        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // Zero or negative counts also fall to the linear layout, so a GridLayoutManager is
            // never given fewer than two spans.
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }
            recyclerView.setAdapter(new AlbumAdapter(albums, listener));
        }
        return view;
    }

    public void attachListener(Fragment fragment) {
        // Throws for a fragment that does not implement the interface, so a wrong caller fails at
        // once rather than on the first tap.
        if (fragment instanceof OnAlbumSelectedListener) {
            listener = (OnAlbumSelectedListener) fragment;
        } else {
            throw new RuntimeException(fragment.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears only this fragment's reference; an adapter already built keeps the listener it
        // was handed.
        listener = null;
    }

    /**
     * Receives the album picked from this list.
     */
    public interface OnAlbumSelectedListener {
        void onAlbumSelected(GalleryImage album);
    }
}
