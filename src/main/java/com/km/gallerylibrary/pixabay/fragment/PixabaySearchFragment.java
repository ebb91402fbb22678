/*
 * Runs a Pixabay search on a background task, parses the JSON "hits" into PixabayImage objects and
 * shows them in a grid. Tapping a cell downloads that hit's medium-size image, writes it as a PNG
 * file on external storage, and reports the path and a Licence to the ImageCallback listener. The
 * tasks and the click listener share fields of the fragment (query, images, licence,
 * loadingDialog), each holding the most recent search or tap. search needs the fragment attached
 * and its view created, since it uses getActivity() and the tasks use gridView and the text views.
 */
package com.km.gallerylibrary.pixabay.fragment;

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
import com.km.gallerylibrary.model.Licence;
import com.km.gallerylibrary.pixabay.adapter.PixabayGridAdapter;
import com.km.gallerylibrary.pixabay.model.PixabayImage;
import com.km.gallerylibrary.util.ProgressDialogHelper;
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

/**
 * A fragment which performs pixabay image search and display result grid
 */

public class PixabaySearchFragment extends Fragment {

    /**
     * Receives the saved file path; set by newInstance or, when still null, by onAttach.
     */
    private ImageCallback listener;

    /**
     * The listener is set through newInstance; a fragment recreated by the system takes its host
     * activity as the listener in onAttach.
     */
    private void setListener(ImageCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fills only an empty listener, so one given to newInstance takes precedence; the host
        // must implement ImageCallback or this cast throws ClassCastException.
        if (listener == null) listener = (ImageCallback) context;
    }

    public static PixabaySearchFragment newInstance(ImageCallback listener) {
        PixabaySearchFragment fragment = new PixabaySearchFragment();
        fragment.setListener(listener);
        return fragment;
    }

    private TextView infoText, emptyText;
    private GridView gridView;

    private ArrayList<PixabayImage> images = new ArrayList<>();
    private PixabayGridAdapter adapter;
    private ProgressDialogHelper loadingDialog;
    /**
     * Read by SearchTask on its background thread when it builds the request URL.
     */
    private String query = null;

    /**
     * Set on each grid tap and read when that download finishes, so it always holds the licence
     * for the most recent tap.
     */
    private Licence licence;

    public void search(String query) {

        // Trimming means "  red car " searches "red car", and input of only spaces counts as empty
        // and shows the prompt toast.
        this.query = query.toString().trim();

        if (this.query == null || this.query.length() == 0) {
            Toast.makeText(getActivity(),
                    getString(R.string.msg_enter_text_for_search), Toast.LENGTH_SHORT).show();
        } else {

            // Connectivity is checked before starting, so no task or progress dialog is created
            // while offline.
            if (isNetworkAvailable()) {
                new SearchTask().execute();
            } else {
                Toast.makeText(getActivity(),
                        getString(R.string.msg_check_internet_connection), Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_pixabay_image_search, container, false);

        gridView = root.findViewById(R.id.gridView);
        infoText = root.findViewById(R.id.textview_info1);
        emptyText = root.findViewById(R.id.textview_info2);
        return root;
    }


    /**
     * Each hit becomes one PixabayImage in the same order, so grid positions match JSON indices; a
     * missing key leaves that field null (three hits, the second lacking previewURL, give three
     * images, the second with a null preview), while any JSONException drops the whole list and
     * returns null.
     */
    public ArrayList<PixabayImage> parseImages(JSONArray jsonArr) {
        JSONObject obj;
        ArrayList<PixabayImage> photos = new ArrayList<>();

        try {
            for (int i = 0; i < jsonArr.length(); i++) {
                obj = jsonArr.getJSONObject(i);
                PixabayImage image = new PixabayImage();

                if (obj.has("previewURL")) {
                    image.setPreviewUrl(obj.getString("previewURL"));
                }

                if (obj.has("webformatURL")) {
                    image.setWebformatUrl(obj.getString("webformatURL"));
                }

                if (obj.has("pageURL")) {
                    image.setPageUrl(obj.getString("pageURL"));
                }

                photos.add(image);

            }
        } catch (JSONException e) {
            Log.v("KM",
                    "Error with Photo Parse ", e);
            return null;
        }
        return photos;
    }


    /**
     * A new adapter is built on each call, so the grid shows only the latest list.
     */
    public void showImages(ArrayList<PixabayImage> imageList) {
        adapter = new PixabayGridAdapter(getActivity(),
                R.layout.item_pixabay_row, imageList);
        gridView.setAdapter(adapter);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /*
     * Download the image, save in local storage and notify the listener
     */
    private class ImageDownloadTask extends AsyncTask<String, Void, String> {

        /**
         * Set by saveBitmap and read later in onImageSaved; it stays null when the download,
         * decode or save fails.
         */
        String filePath = null;
        boolean landscape;

        @Override
        protected String doInBackground(String... params) {

            String fileName = null;
            Bitmap bitmap;
            try {
                URL url = new URL(params[0]);
                // decodeStream returns null for data it cannot decode, and then nothing is saved
                // and filePath stays null.
                InputStream input = (InputStream) url.getContent();
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
                if (bitmap != null) {
                    // Width greater than height counts as landscape: 640x427 gives true, a square
                    // 500x500 gives false.
                    landscape = bitmap.getWidth() > bitmap.getHeight() ? true : false;
                    saveBitmap(bitmap);
                }

            } catch (Exception e) {
                Log.d("KM", "unable to download facebook Image", e);
                filePath = null;
            }

            return fileName;
        }

        private void saveBitmap(final Bitmap theBitmap) throws IOException {

            String fileName = "pixabaysource.png";
            // Every pick writes the same file, pixabaysource.png at the root of external storage,
            // so each pick overwrites the previous one.
            filePath = Environment.getExternalStorageDirectory().toString() + "/" + fileName;
            File file = new File(filePath);

            //Create directory
            file.getParentFile().mkdirs();
            FileOutputStream os = new FileOutputStream(file);
            // PNG is lossless, so Bitmap.compress ignores the quality value of 90 here.
            theBitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
            os.close();
        }

        @Override
        protected void onPostExecute(final String fileName) {
            onImageSaved(fileName);
        }


        protected void onImageSaved(final String fileName) {
            try {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }

                        // Connectivity is checked again before delivering the result; when
                        // offline, or when the download or save failed, no file is reported.
                        if (isNetworkAvailable() && filePath != null) {
                            listener.onImageResult(filePath, licence);
                        } else {
                            Toast.makeText(getContext(),
                                    R.string.msg_check_internet_connection, Toast.LENGTH_LONG).show();
                        }

                    }
                });

            } catch (Exception e) {

            }
        }
    }


    public class SearchTask extends AsyncTask<Void, Void, Void> {
        JSONObject response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Show progress
            loadingDialog = new ProgressDialogHelper(getActivity());

        }

        protected Void doInBackground(Void... args) {

            try {


                // The base URL comes from the pixabay.api.url system property, falling back to the
                // public Pixabay endpoint; the query is URL-encoded, so "red car" is sent as
                // q=red+car, with safesearch=true.
                URL url = new URL(System.getProperty("pixabay.api.url", "https://pixabay.com/api/") + "?key=YOUR_PIXABAY_API_KEY&q=" + URLEncoder.encode(query) + "&safesearch=true");

                URLConnection urlConnection = url.openConnection();

                StringBuilder builder = new StringBuilder();

                // Lines are joined without separators, which leaves the JSON meaning unchanged.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                System.out.println("Builder string => " + builder.toString());

                // Any failure here (network, HTTP error, malformed JSON) leaves response null, so
                // onPostExecute only dismisses the dialog and the previous grid stays.
                response = new JSONObject(builder.toString());

            } catch (Exception e) {
                Log.v("KM", "Error parsing data doInBackground ", e);
            }
            return null;
        }

        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            //Hide the loader
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

            if (response != null) {
                try {
                    // getJSONArray throws when "hits" is missing, which the catch below handles,
                    // leaving the grid unchanged.
                    JSONArray jArray = response.getJSONArray("hits");


                    // The field is replaced so that tap positions index into the list now shown.
                    images = parseImages(jArray);
                    showImages(images);

                    System.out.println("Result array length => " + jArray.length());
                    // The empty message appears only for zero hits; the grid is still made visible
                    // below.
                    if (jArray.length() == 0) {
                        emptyText.setVisibility(View.VISIBLE);
                    } else {
                        emptyText.setVisibility(View.GONE);
                    }


                    // The listener is set again after each search and reads images at tap time.
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                            // A fresh progress dialog for each tap, dismissed in onImageSaved.
                            loadingDialog = new ProgressDialogHelper(getActivity());
                            final PixabayImage pickedImage = images.get(position);

                            ImageDownloadTask imageDownloadTask = new ImageDownloadTask();

                            licence = new Licence();

                            // The licence's author field holds the hit's pageURL.
                            licence.setAuthor(pickedImage.getPageUrl());
                            licence.setPhotoCount(333);

                            // The download uses the medium webformat URL, not the preview URL
                            // shown in the grid.
                            imageDownloadTask.execute(pickedImage.getWebformatUrl());
                        }
                    });

                    //Show grid
                    gridView.setVisibility(View.VISIBLE);
                    // The initial info text is hidden once a response has been parsed.
                    infoText.setVisibility(View.GONE);
                } catch (JSONException e) {
                    Log.v("KM", "Error parsing data. onPostExecute ", e);
                }

            }
        }
    }

}
