/*
 * Shows one background category as a grid of thumbnails and, when one is tapped, fetches the full
 * image, writes it as a JPEG to external storage and reports the file path to the parent fragment.
 * onAttach runs first, storing the context and casting the parent fragment to ImageselectListener.
 * onCreateView reads the "index" and "currentItem" arguments and maps the index to a category key.
 * loadCategory then takes baseUrl and the image list from that category's first TopBackground. The
 * inner ImageAdapter builds thumbnail URLs from the shared baseUrl, and downloadImage drives the
 * progress dialog and the file write through ImageLoader callbacks.
 */
package com.km.gallerylibrary.topbackground.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.km.gallerylibrary.topbackground.bean.TopBackground;
import com.km.gallerylibrary.topbackground.bean.TopBackgroundImage;
import com.km.gallerylibrary.util.ProgressDialogHelper;
import com.km.repeater.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class CategoryFragment extends Fragment {

    /**
     * Each newInstance call replaces this, so it refers only to the most recently created
     * fragment.
     */
    private static CategoryFragment instance;
    private Context context;
    private String categoryName;
    private TextView messageView;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    private GridView gridView;
    private HashMap<String, ArrayList<TopBackground>> backgrounds;
    private String baseUrl;
    private ArrayList<TopBackgroundImage> images;
    /**
     * Receives the saved file path; it is set from the parent fragment, not from the activity.
     */
    private ImageselectListener listener;
    private ImageAdapter adapter;
    private ProgressDialogHelper progressDialog;
    public static CategoryFragment newInstance() {
        instance = new CategoryFragment();
        return instance;
    }
    @Override
    public void onAttach(Context context) {
        this.context = context;
        // The fragment must be added through a parent fragment's child fragment manager, and that
        // parent must implement ImageselectListener, or this cast throws ClassCastException.
        listener = (ImageselectListener)getParentFragment();
        super.onAttach(context);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_background_category, container, false);

        messageView = v.findViewById(R.id.textview_msg);

        gridView = v.findViewById(R.id.gridview_top_bg_images);
        // An empty URI or a failed load shows ic_loader. Disk caching is what lets
        // ImageAdapter.getView find thumbnails later with DiskCacheUtils.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_loader)
                .showImageOnFail(R.drawable.ic_loader)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        imageLoader = ImageLoader.getInstance();
        // This is the whole map of categories, shared by all pages; the category shown here is
        // chosen by the index below.
        this.backgrounds = (HashMap<String, ArrayList<TopBackground>>)getArguments().getSerializable("currentItem");
        int index = getArguments().getInt("index");
        // Page index to category key
        switch (index){
            case 0:
                categoryName = "Forest";
                break;
            case 1:
                categoryName = "Nature";
                break;
            case 2:
                categoryName = "Tajmahal";
                break;
            case 3:
                categoryName = "Waterfall";
                break;
        }
        // categoryName stays null for any index outside 0 to 3.
        messageView.setText(categoryName);
        // With a null or empty map, no adapter or click listener is attached and the message view
        // keeps showing the category name.
        if(this.backgrounds != null && backgrounds.size() > 0){
            // loadCategory must run before the adapter is built, because it fills images, which
            // the adapter keeps as its item list.
            loadCategory();
            adapter = new ImageAdapter(context, this.images);
            gridView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                    // The full image URL is baseUrl followed by the tapped entry's image field;
                    // for example, "base/" and "a.jpg" give "base/a.jpg". Without a connection,
                    // only a toast is shown.
                    if(isNetworkAvailable()) {
                        String imagePath = baseUrl + images.get(position).image;
                        downloadImage(imagePath);
                    }else {
                            Toast.makeText(context, context.getString(R.string.lable_check_internet), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Only the first TopBackground in the category's list is used. If the list is missing or
     * empty, baseUrl and images keep their previous values, which are null on a new fragment.
     */
    private void loadCategory(){
        ArrayList<TopBackground> categoryBackground = this.backgrounds.get(categoryName);
        if (categoryBackground != null && categoryBackground.size() > 0) {
            baseUrl = categoryBackground.get(0).baseUrl;
            images = categoryBackground.get(0).images;
        }
    }
    public boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when no network is active, so that case counts as
        // unavailable.
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
    /**
     * As an inner class, the adapter reads the fragment's baseUrl, imageLoader and displayOptions
     * directly. A position is used as both the list index and the item id.
     */
    public class ImageAdapter extends BaseAdapter {

        Context context;
        ArrayList<TopBackgroundImage> items;
        LayoutInflater inflater;

        public ImageAdapter(Context context, ArrayList<TopBackgroundImage> items){

            this.context = context;
            this.inflater = LayoutInflater.from(this.context );
            this.items = items;
        }


        @Override
        public int getCount() {
            return this.items.size();
        }

        public TopBackgroundImage getImage(int position) {
            return this.items.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getImage(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Recycled rows are reused; a new row is inflated only when the grid has none to
            // recycle.
            if(view == null){
                view  = inflater.inflate(R.layout.item_top_background_image, null);
            }
            ImageView imageView = view.findViewById(R.id.imageview_web_image);

            // Thumbnails use the same base URL as the full images but take the entry's thumbnail
            // field instead of its image field.
            String imagePath = baseUrl + this.items.get(i).thumbnail;

            // A thumbnail already in the disk cache is set straight from its file, skipping
            // ImageLoader and the fade-in. Otherwise displayImage loads it asynchronously and
            // fades the view in once it completes.
            File cachedImage = DiskCacheUtils.findInCache(imagePath, imageLoader.getDiskCache());
            if(cachedImage != null && cachedImage.exists()){
                imageView.setImageURI(Uri.parse(cachedImage.getAbsolutePath()));

            }else{
                imageLoader.displayImage(imagePath, imageView, displayOptions, new SimpleImageLoadingListener(){

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                        view.startAnimation(fadeInAnimation);
                    }
                });
            }
            return view;

        }
    }
    /**
     * Implemented by the parent fragment to receive the path of the saved image.
     */
    public interface ImageselectListener{
        void onImageReady(String imagePath, String imageName);
    }

    /**
     * Loads the full image with no target view. The progress dialog is created when loading starts
     * and dismissed in the failed, complete and cancelled callbacks.
     */
    protected void downloadImage(String url) {
        imageLoader.loadImage(url, this.displayOptions, new ImageLoadingListener(){

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                progressDialog = new ProgressDialogHelper(getActivity());
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if(progressDialog != null){
                    progressDialog.dismiss();
                }
                Toast.makeText(context, getString(R.string.msg_check_internet_connection), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onLoadingComplete(String uriPath, View view, Bitmap bitmap) {

                if(bitmap != null) {

                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // The file name is fixed, so each download overwrites the file left by the
                    // previous one.
                    String filePath = Environment.getExternalStorageDirectory().toString() + "/fbsource.jpg";
                    File file = new File(filePath);
                    file.getParentFile().mkdirs();
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(file);
                        // The bitmap is written at JPEG quality 90, on a 0 to 100 scale.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The listener is called only when the stream was opened; if opening throws
                    // FileNotFoundException, out stays null and no path is reported.
                    if (out != null) {
                        listener.onImageReady(filePath, null);
                    }
                }
                else{
                    // A null bitmap is reported as an unsupported photo format.
                    Toast.makeText(context, context.getResources().
                                    getString(R.string.msg_photo_formate_not_support),
                            Toast.LENGTH_LONG).show();
                }
                if(progressDialog != null){
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

                if(progressDialog != null){
                    progressDialog.dismiss();
                }

            }
        });

    }
}
