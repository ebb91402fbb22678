/*
 * Hosts a two-level image picker as child fragments: an album list and, for the chosen album, an
 * image grid. The inflated layout decides the mode. With a second container, both lists show side
 * by side and album taps refresh the existing grid; otherwise one container swaps between the
 * album grid and an image grid, and onBackPressed swaps back. A tapped image path goes to the
 * attached activity through ImageListener. An ad from AdManager is shown after album selections
 * and back presses when one is ready.
 */
package com.km.gallerylibrary.gallery.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adlib.ads.AdManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.km.gallerylibrary.gallery.galleryutils.GalleryImage;
import com.km.gallerylibrary.listener.ImageListener;
import com.km.repeater.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class GalleryFragment extends Fragment implements AlbumListFragment.OnAlbumSelectedListener,
        ItemListFragment.OnItemSelectedListener {

    /**
     * The activity this fragment is attached to, cast in onAttach; image choices are passed to it.
     */
    ImageListener host;
    /**
     * Reset on each onCreateView from whether the layout has the second child container.
     */
    private boolean twoPane = false;
    private AlbumListFragment albumFragment;
    private ItemListFragment itemFragment;
    private FragmentManager fragmentManager;
    /**
     * Bucket id of the album opened first in two-pane mode; null until selectDefaultAlbum finds
     * one.
     */
    private String selectedAlbumId = null;
    private String selectedAlbumName = " ";
    /**
     * Points at the most recently created instance and is replaced by each newInstance call.
     * getInstance returns null if no instance was created through newInstance.
     */
    private static GalleryFragment instance;

    public GalleryFragment() {

    }

    public static GalleryFragment newInstance() {
        instance = new GalleryFragment();
        return instance;
    }

    public static GalleryFragment getInstance() {
        return instance;
    }

    @Override
    public void onAttach(Context context) {
        // Throws ClassCastException when the activity does not implement ImageListener, so the
        // host requirement is checked at attach time.
        host = ((ImageListener) context);
        super.onAttach(context);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        fragmentManager = getChildFragmentManager();

        // The second container exists only in the two-pane layout, so its presence selects the
        // mode.
        if (view.findViewById(R.id.layout_child2_fragment) != null) {
            twoPane = true;
            albumFragment = AlbumListFragment.newInstance(1);
            replaceFragment(R.id.layout_child_fragment, albumFragment, false);
            albumFragment.attachListener(this);
            // The media scan runs only while no album is chosen. When there are no albums at all,
            // the id stays null and the scan is retried on the next view creation.
            if (selectedAlbumId == null) {
                selectDefaultAlbum();
            }

            // With a null id, the item list loads nothing and sets no adapter until updateAlbum
            // supplies an album.
            itemFragment = ItemListFragment.newInstance(selectedAlbumId, selectedAlbumName);
            replaceFragment(R.id.layout_child2_fragment, itemFragment, false);
            itemFragment.attachListener(this);
        } else {
            twoPane = false;

            // When an album fragment already exists, no transaction is made here and the container
            // is left as it is.
            if (albumFragment == null) {
                albumFragment = AlbumListFragment.newInstance(3);
                replaceFragment(R.id.layout_child_fragment, albumFragment, false);
                albumFragment.attachListener(this);
            }
            }

        return view;
        }

    /**
     * Repeats the album list's scan: newest-first rows, one entry per display name, sorted by name
     * ignoring case. It then picks the album for the two-pane image grid and stores its id and
     * title.
     */
    private void selectDefaultAlbum() {
        ArrayList<GalleryImage> albums = new ArrayList<>();

        final String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.BUCKET_ID};

        final Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null,
                null,
                MediaStore.Images.Media.DATE_TAKEN + " DESC ");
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
                if (albumNames.add(bucketName)) {
                    albums.add(album);
                }
            }
            cursor.close();
        }

        if (albums.size() > 0) {

            Collections.sort(albums, new Comparator() {

                @Override
                public int compare(Object o1, Object o2) {
                    return compareByName(((GalleryImage) o1), ((GalleryImage) o2));
                }

                public int compareByName(GalleryImage left, GalleryImage right) {
                    return (left.getTitle() == null ? "" : left.getTitle()).compareToIgnoreCase(right.getTitle() == null ? "" : right.getTitle());
                }
            });
            // Prefer the camera album, otherwise the album holding the most images.
            int maxCount = 0, maxIndex = -1;
            // defaultIndex marks a camera album, and maxIndex marks the largest album counted
            // before the loop stops. For example, with Download(5) and Pictures(12) and no camera,
            // maxIndex ends at 1 and Pictures is chosen.
            int defaultIndex = -1;
            for (int i = 0; i < albums.size(); i++) {
                // The first title equal to "camera" in any letter case wins and stops the loop, so
                // albums after it are never counted.
                if ("camera".equalsIgnoreCase(albums.get(i).getTitle())) {
                    defaultIndex = i;
                    break;
                } else {
                    // The comparison is strictly greater and starts from 0, so an empty bucket or
                    // a failed count of -1 never becomes the maximum, and on a tie the earlier
                    // name is kept.
                    if (countImages(albums.get(i).bucketId) > maxCount) {
                        maxIndex = i;
                        maxCount = countImages(albums.get(i).bucketId);
                    }
                }
            }
            if (defaultIndex == -1) {
                defaultIndex = maxIndex;
            }
            if (defaultIndex != -1) {
                selectedAlbumId = albums.get(defaultIndex).bucketId;
                selectedAlbumName = albums.get(defaultIndex).getTitle();
            } else {
                // Reached only when no camera album exists and every count was 0 or -1; the
                // alphabetically first album is then used.
                selectedAlbumId = albums.get(0).bucketId;
                selectedAlbumName = albums.get(0).getTitle();
            }
        }

    }

    /**
     * Counts the images in one bucket by querying rows whose bucket id matches, and returns -1
     * when the resolver gives no cursor. The sort order does not affect the count.
     */
    private int countImages(String id) {
        Cursor imageCursor = null;
        int count = -1;
        final String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};

        imageCursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.ImageColumns.BUCKET_ID + "=?",
                new String[]{id},
                MediaStore.Images.Media.DATE_TAKEN + " DESC");
        if (imageCursor != null) {
            count = imageCursor.getCount();
            imageCursor.close();
        }

        return count;

    }


    /**
     * Every caller passes false, so nothing goes on the back stack; going back is handled by
     * onBackPressed instead. commit only queues the transaction, so it runs after this method
     * returns.
     */
    private void replaceFragment(int container, Fragment fragment, Boolean addToBackStack) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Same as replaceFragment, but committed with commitAllowingStateLoss, which does not throw if
     * the state has already been saved.
     */
    private void replaceFragmentNow(int container, Fragment fragment, Boolean addToBackStack) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * In two-pane mode, the existing image grid reloads in place. In single-pane mode, a new grid
     * built without an album name replaces the album list in the same container, while
     * albumFragment stays referenced so onBackPressed can restore it.
     */
    @Override
    public void onAlbumSelected(GalleryImage item) {
        Log.e(GalleryFragment.class.getSimpleName(), "onAlbumFragmentInteraction: " + item.getTitle());

        if (twoPane) {
            if (itemFragment != null) {
                itemFragment.updateAlbum(item.getBucketId(), item.getTitle());
            }
        } else {
            itemFragment = ItemListFragment.newInstanceById(item.getBucketId());
            itemFragment.attachListener(this);
            replaceFragment(R.id.layout_child_fragment, itemFragment, false);
        }

        // getActivity is dereferenced here, so this must run while the fragment is attached.
        if (AdManager.isAdReady(getActivity().getApplication()))
            AdManager.showAd();
    }

    /**
     * Hands the path to the host activity with null as the second argument.
     */
    @Override
    public void onItemSelected(String path) {
        Log.e(GalleryFragment.class.getSimpleName(), "onItemListFragmentInteraction: " + path);
        host.onImageResult(path, null);

    }

    /**
     * Returns false only in single-pane mode with an image grid open, after swapping the album
     * grid back and dropping itemFragment. Every other case returns true, including an exception,
     * and an ad is shown first when one is ready, except after an exception.
     */
    public boolean onBackPressed() {
        try {
            if (!twoPane) {

                Log.e(GalleryFragment.class.getSimpleName(), "onBackPressed !multipaneLayout: " + !twoPane);
                Log.e(GalleryFragment.class.getSimpleName(), "onBackPressed itemFragment != null: " + (itemFragment != null));
                if (itemFragment != null) {
                    if (albumFragment == null) {
                        albumFragment = AlbumListFragment.newInstance(3);
                    }
                    // The swap is committed with commitAllowingStateLoss, so it does not throw
                    // even if the state was already saved when back is pressed.
                    replaceFragmentNow(R.id.layout_child_fragment, albumFragment, false);
                    albumFragment.attachListener(this);
                    // Clearing it makes the next single-pane back press skip the swap and return
                    // true.
                    itemFragment = null;
                    if (AdManager.isAdReady(getActivity().getApplication()))
                        AdManager.showAd();
                    return false;
                }
            }
            if (AdManager.isAdReady(getActivity().getApplication()))
                AdManager.showAd();
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Empties the loader's disk and memory caches. The loader is a process-wide singleton, so
        // thumbnails cached for any other screen are dropped too.
        ImageLoader.getInstance().clearDiskCache();
        ImageLoader.getInstance().clearMemoryCache();
        super.onDestroy();
    }


}
