/*
 * Shows the images of one media-store bucket as a three-column grid of file paths, newest first,
 * with the album name above it. The bucket comes either from the creation arguments, loaded in
 * onCreate, or later from updateAlbum, which reloads and swaps in a new adapter. Taps are reported
 * through the OnItemSelectedListener set by attachListener.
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
import android.widget.TextView;

import com.km.gallerylibrary.gallery.adapter.ItemAdapter;
import com.km.repeater.R;

import java.io.File;
import java.util.ArrayList;

public class ItemListFragment extends Fragment {

    private OnItemSelectedListener listener;
    /**
     * Never changed, so the grid branch in onCreateView is the one used.
     */
    private int columnCount = 3;
    private RecyclerView recyclerView;
    /**
     * Null until loadItems runs. Each load builds a fresh list rather than editing the one an
     * adapter holds.
     */
    private ArrayList<String> items;
    private String albumId = null;
    private TextView titleView;
    /**
     * Overwritten in onCreate whenever arguments exist. newInstanceById puts no name, so getString
     * yields null there.
     */
    private String albumName = " ";

    public ItemListFragment() {
    }

    public static ItemListFragment newInstanceById(String albumId) {
        ItemListFragment fragment = new ItemListFragment();
        Bundle args = new Bundle();
        args.putString("initial-album-id", albumId);
        fragment.setArguments(args);
        return fragment;
    }

    public static ItemListFragment newInstance(String albumId, String albumName) {
        ItemListFragment fragment = new ItemListFragment();
        Bundle args = new Bundle();
        args.putString("initial-album-id", albumId);
        args.putString("initial-album-name", albumName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            albumId = getArguments().getString("initial-album-id");
            albumName = getArguments().getString("initial-album-name");
        }
        // Without an id, items stays null and onCreateView leaves the grid with no adapter.
        if (albumId != null) {
            loadItems(albumId);
        }
    }

    /**
     * Selects the rows of one bucket, newest first by date taken, and keeps each path whose file
     * is non-empty. Requires an attached context.
     */
    private void loadItems(String id) {
        final String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        final Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.ImageColumns.BUCKET_ID + "=?",
                new String[]{id},
                MediaStore.Images.Media.DATE_TAKEN + " DESC");

        items = new ArrayList<>();
        if (cursor != null) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                addPath(cursor, dataColumn);
            }
            cursor.close();
        }
    }

    private void addPath(Cursor imagecursor, int pathcolumn) {

        File file = new File(imagecursor.getString(pathcolumn));
        // File.length is 0 for a missing file as well as an empty one, so both are skipped.
        if (file.length() != 0) {
            items.add(imagecursor.getString(pathcolumn));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_item_list, container, false);
        titleView = view.findViewById(R.id.folder_title);
        if (titleView != null) {
            titleView.setText(albumName);
        }
        recyclerView = view.findViewById(R.id.list);
        if (recyclerView != null) {
            Context context = view.getContext();
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }
            setupAdapter(items);
        }
        return view;
    }

    /**
     * A null list sets no adapter. recyclerView must already exist, so this works only after
     * onCreateView.
     */
    private void setupAdapter(ArrayList<String> items) {
        if (items != null) {
            recyclerView.setAdapter(new ItemAdapter(items, listener));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears only this fragment's reference; the current adapter keeps its own.
        listener = null;
    }

    /**
     * The adapter captures the listener when it is built, so this must run before setupAdapter for
     * taps to reach the new listener.
     */
    public void attachListener(Fragment fragment) {
        if (fragment instanceof OnItemSelectedListener) {
            listener = (ItemListFragment.OnItemSelectedListener) fragment;
        } else {
            throw new RuntimeException(fragment.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    /**
     * A null id is ignored entirely and the old album stays shown. Otherwise the items are queried
     * again and a new adapter replaces the old one. This needs the view to exist, since
     * setupAdapter uses recyclerView.
     */
    public void updateAlbum(String id, String name) {
        if (id != null) {
            albumId = id;
            loadItems(albumId);
            setupAdapter(items);
            albumName = name;
            if (titleView != null) {
                titleView.setText(albumName);
            }
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(String path);
    }
}
