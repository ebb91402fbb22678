/*
 * Runs a keyword search against the Unsplash photo search API and shows the results in a grid. On
 * a tap it downloads the picked photo to a PNG on external storage and hands the path and a
 * Licence to the ImageCallback listener. search checks the text and connectivity, SearchTask
 * fetches JSON off the main thread, parsePhotos turns the "results" array into UnsplashPhoto
 * objects, and showPhotos binds them to a fresh adapter. photos, licence and progressDialog are
 * fields shared by the click handler and both AsyncTasks. onCreateView must have run before a
 * search completes, since onPostExecute uses the grid and text views.
 */
package com.km.gallerylibrary.unsplash.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.km.gallerylibrary.listener.ImageCallback;
import com.km.gallerylibrary.util.ProgressDialogHelper;
import com.km.gallerylibrary.model.Licence;
import com.km.gallerylibrary.unsplash.adapter.UnsplashImageAdapter;
import com.km.gallerylibrary.unsplash.model.UnsplashPhoto;
import com.km.repeater.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnsplashSearchFragment extends Fragment {

    private TextView infoText,emptyText;
    private GridView gridView;
    private UnsplashImageAdapter imageAdapter;

    private String searchText = null;
    private ProgressDialogHelper progressDialog;
    /**
     * Each search replaces this with its parsed list. The click handler indexes into it, so
     * positions match the adapter built from the same list.
     */
    private ArrayList<UnsplashPhoto> photos = new ArrayList<UnsplashPhoto>();
    private ImageCallback listener;
    private Licence licence;

    private void setListener(ImageCallback listener) {
        this.listener = listener;
    }

    /**
     * The listener is kept only in a field and is not saved in arguments, so a fragment recreated
     * by the system takes its host activity as the listener in onAttach.
     */
    public static UnsplashSearchFragment newInstance(ImageCallback listener) {
        UnsplashSearchFragment fragment = new UnsplashSearchFragment();
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is used only when newInstance supplied no listener, and it must then
        // implement ImageCallback or the cast throws ClassCastException.
        if (listener == null) listener = (ImageCallback) context;
    }

    public void search(String query) {

        // query must be non-null. Trimming means text made only of spaces counts as empty and
        // shows the enter-text message.
        searchText = query.toString().trim();

        if (searchText != null && searchText.length() > 0) {
            if (isNetworkAvailable()) {
                // Each call starts a new SearchTask. On the default serial executor, overlapping
                // searches run one after another, and each replaces the grid when it finishes.
                new SearchTask().execute();
            } else {
                Toast.makeText(getActivity(), getString(R.string.msg_check_internet_connection), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.msg_enter_text_for_search), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_unsplash_image_search, container, false);

        gridView = view.findViewById(R.id.gridView);
        infoText = view.findViewById(R.id.textview_info1);
        emptyText = view.findViewById(R.id.textview_info2);

        return view;
    }

    /**
     * Returns null if any element has the wrong shape for getJSONObject or getString, discarding
     * the photos parsed so far. Missing keys are skipped instead, leaving those fields null.
     */
    public ArrayList<UnsplashPhoto> parsePhotos(JSONArray photoArray){
        //create an ArrayList of photo objects to
        //properly represent the provided JSON data
        ArrayList<UnsplashPhoto> parsedPhotos = new
                ArrayList<UnsplashPhoto>();
        try {

            //loop through each photo JSON
            for (int i = 0; i < photoArray.length(); i++) {
                //create a photo object
                UnsplashPhoto photo = new UnsplashPhoto();

                //populate the object, given the array key
                JSONObject jsonPhoto = photoArray.getJSONObject(i);

                // Only thumb and regular are read from urls; regular is the URL the grid and the
                // download use.
                if (jsonPhoto.has("urls")) {
                    JSONObject urls = jsonPhoto.getJSONObject("urls");

                    //set the thumbnail and regular image urls
                    if(urls.has("thumb"))
                        photo.setThumbUrl ( urls.getString("thumb") );

                    if(urls.has("regular"))
                        photo.setRegularUrl ( urls.getString("regular") );
                }

                if(jsonPhoto.has("user")){
                    JSONObject user = jsonPhoto.getJSONObject("user");

                    if(user.has("name"))
                        photo.setUserName(user.getString("name"));

                    // The author's profile page comes from user.links.html and becomes the licence
                    // URL on tap.
                    if(user.has("links")){
                        JSONObject links = user.getJSONObject("links");

                        if(links.has("html"))
                            photo.setUserLink(links.getString("html"));
                    }
                }


                //add the new photo to the ArrayList
                parsedPhotos.add(photo);
            }

            //return the ArrayList of photo objects
            return parsedPhotos;
        }
        catch(JSONException jsone) {
            Log.v("KM", "Error with Photo Parse ", jsone);
            return null;
        }
    }

    public void showPhotos(ArrayList<UnsplashPhoto> photoList){
        // A new adapter is built for each result list instead of changing the old one's data.
        imageAdapter = new UnsplashImageAdapter(getActivity(), R.layout.item_unsplash_row, photoList);
        gridView.setAdapter(imageAdapter);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network. Being connected means a
        // link exists, not that the server can be reached.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        boolean isAvailable = false;
        if (networkInfo != null && networkInfo.isConnected()) {
            isAvailable = true;
        }
        return isAvailable;
    }

    private class ImageDownloadTask extends AsyncTask<String,Void,String>{

        /**
         * Holds the saved file's path. This field, not doInBackground's return value, carries the
         * result to deliverResult.
         */
        String downloadedPath = null;
        boolean landscape;
        @Override
        protected String doInBackground(String... strings) {

            return downloadImage(strings);
        }

        @Override
        protected void onPostExecute(String result) {

            deliverResult(result);
        }

        /**
         * Always returns null; success shows up only as a non-null downloadedPath set by
         * saveBitmap.
         */
        protected String downloadImage(String... strings){
            try {
                URL imageURL = new URL(strings[0]);
                InputStream in = (InputStream) imageURL.getContent();

                // decodeStream returns null for data it cannot decode as an image. In that case
                // nothing is saved and downloadedPath stays null.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                if (bitmap != null){
                    landscape = bitmap.getWidth()>bitmap.getHeight();
                    saveBitmap(bitmap);
                }
            } catch (Exception e) {
                Log.d("KM", "unable to download facebook Image", e);
                downloadedPath = null;
            }
            return null;
        }

        private void saveBitmap(Bitmap bitmap)throws IOException {
            // Every download writes the same file name in the external storage root, so each new
            // pick overwrites the previous file.
            downloadedPath = Environment.getExternalStorageDirectory().toString()+"/unsplashsource.png";

            File file = new File(downloadedPath);
            file.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 90 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
        }

        protected void deliverResult(String result) {
            try {
                // getActivity returns null once the fragment is detached, and the resulting
                // NullPointerException is swallowed by the catch, so a download that finishes
                // after the screen closes is dropped.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (progressDialog != null){
                            progressDialog.dismiss();
                        }

                        // If decoding or saving failed, downloadedPath is null and, as when
                        // offline, no result is delivered.
                        if (isNetworkAvailable() && downloadedPath != null){
                            listener.onImageResult(downloadedPath, licence);
                        } else {
                            Toast.makeText(getContext(), R.string.msg_check_internet_connection, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (Exception e) {
                // Too late, view may no longer exist
            }
        }
    }

    public class SearchTask extends AsyncTask<Void,Void,Void> {

        JSONObject response;

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // The one-argument URLEncoder.encode uses the platform default charset. The base
                // URL can be replaced through the unsplash.api.url system property.
                URL url = new URL(System.getProperty("unsplash.api.url", "https://api.unsplash.com/search/photos") + "?client_id=YOUR_UNSPLASH_ACCESS_KEY&query=" +
                        URLEncoder.encode(searchText) + "&safesearch=true");

                URLConnection connection = url.openConnection();

                StringBuilder builder = new StringBuilder();

                // Lines are joined without separators, which is harmless for JSON because newlines
                // between tokens are only whitespace.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String line;
                while((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
                bufferedReader.close();

                System.out.println("Builder string => " + builder.toString());
                // On any network or parse error, response stays null, and onPostExecute then only
                // dismisses the dialog, leaving the grid unchanged.
                response = new JSONObject(builder.toString());

            } catch (Exception e){
                Log.v("KM", "Error parsing data doInBackground ", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (progressDialog != null){
                progressDialog.dismiss();
            }

            if (response != null){
                try {
                    // For example, a body whose results array is empty still builds an empty
                    // adapter, shows emptyText and hides the info text.
                    JSONArray results = response.getJSONArray("results");
                    photos = parsePhotos(results);
                    showPhotos(photos);
                    System.out.println("Result array length => " + results.length());
                    if (results.length() == 0){
                        emptyText.setVisibility(View.VISIBLE);
                    } else {
                        emptyText.setVisibility(View.GONE);
                    }

                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // A new dialog is created for the download; ImageDownloadTask
                            // dismisses whichever dialog progressDialog holds when it finishes.
                            progressDialog = new ProgressDialogHelper(getActivity());

                            UnsplashPhoto selected = photos.get(position);
                            ImageDownloadTask task = new ImageDownloadTask();

                            // The licence field is replaced on each tap, so if two downloads
                            // overlap, both deliver the licence of the later tap.
                            licence = new Licence();
                            licence.setAuthor(selected.getUserName());
                            licence.setLicenseUrl(selected.getUserLink());
                            licence.setPhotoCount(222);

                            task.execute(selected.getRegularUrl());
                        }
                    });
                    gridView.setVisibility(View.VISIBLE);
                    infoText.setVisibility(View.GONE);
                }
                catch (JSONException jsone) {
                    Log.v("KM", "Error parsing data. onPostExecute ", jsone);
                }

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the main thread before doInBackground starts; onPostExecute dismisses it.
            progressDialog = new ProgressDialogHelper(getActivity());
        }

    }
}
