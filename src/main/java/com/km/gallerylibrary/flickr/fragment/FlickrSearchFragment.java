/*
 * Runs Flickr photo searches and shows the results in a grid, then downloads the photo the user
 * taps and reports it to an ImageCallback. search checks the query and connectivity, then starts
 * SearchTask, which fetches the JSON response off the UI thread; its onPostExecute parses the
 * entries with parsePhotos, binds them through showPhotos and installs the item click handler. A
 * tap starts ImageDownloadTask, which saves the large image to one fixed file and passes that
 * path, along with a Licence holding the photo page URL, to the listener. The photos,
 * progressDialog, photoPageUrl and license fields are shared between these steps and overwritten
 * by each new search or tap.
 */
package com.km.gallerylibrary.flickr.fragment;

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
import com.km.gallerylibrary.flickr.adapter.FlickrPhoto;
import com.km.gallerylibrary.flickr.adapter.FlickrPhotoAdapter;
import com.km.gallerylibrary.model.Licence;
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

public class FlickrSearchFragment extends Fragment
{
	/**
	 * Replaced by each successful search; the grid click handler indexes it by position, so it
	 * must match what the adapter shows.
	 */
	private ArrayList<FlickrPhoto> photos = new ArrayList<>();
	private FlickrPhotoAdapter adapter;
	private GridView gridView;
	private TextView infoText, emptyText;
	/**
	 * Receives the saved image path; it is set by newInstance or, when still null, taken from the
	 * host in onAttach.
	 */
	private ImageCallback listener;
	private ProgressDialogHelper progressDialog;
	String searchQuery = null;

	private String photoPageUrl;
	private Licence license;

	// region Private Helper Methods
	private void setListener(ImageCallback listener)
	{
		this.listener = listener;
	}

	// endregion

	public FlickrSearchFragment()
	{
		// Required empty public constructor
	}

	// region Static Methods
	public static FlickrSearchFragment newInstance(ImageCallback listener)
	{
		FlickrSearchFragment fragment = new FlickrSearchFragment();
		// The listener is set only here, so a fragment recreated by the framework takes its host
		// activity as the listener in onAttach.
		fragment.setListener(listener);
		return fragment;
	}
	// endregion

	// region Interface Methods
	public void search(String query)
	{
		// An empty or whitespace-only query, for example "  ", trims to length 0 and only shows
		// the enter-text toast; no request is made.
		searchQuery = query.toString().trim();
		if (searchQuery != null && searchQuery.length() > 0)
		{
			// Connectivity is checked before the task starts; with no connected network only a
			// toast appears.
			if (isNetworkAvailable())
			{
				// A new task is created for every search because an AsyncTask instance can be
				// executed only once.
				new SearchTask().execute();
			}
			else
			{
				Toast.makeText(getActivity(), getString(R.string.msg_check_internet_connection), Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			Toast.makeText(getActivity(), getString(R.string.msg_enter_text_for_search), Toast.LENGTH_SHORT).show();
		}
	}
	// endregion

	// region Fragment Life Cycle
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (listener == null)
			listener = (ImageCallback) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_flickr, container, false);
		gridView = rootView.findViewById(R.id.gridView);
		infoText = rootView.findViewById(R.id.textWarn);
		emptyText = rootView.findViewById(R.id.textWarn2);
		return rootView;
	}
	// endregion

	// region AsyncTask for searching photos from Flickr
	public class SearchTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Stays null when the request or JSON parsing fails, which makes onPostExecute leave the
		 * grid unchanged.
		 */
		JSONObject responseJson;

		@Override

		protected void onPreExecute()
		{
			super.onPreExecute();
			// The dialog shows as soon as it is constructed and cannot be cancelled, so it stays
			// up until onPostExecute dismisses it.
			progressDialog = new ProgressDialogHelper(getActivity());
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// The base URL can be overridden with the flickr.api.url system property, and the
				// query is URL-encoded so spaces and symbols survive in the text parameter.
				String urlString = System.getProperty("flickr.api.url", "https://api.flickr.com/services/rest/") + "?method=flickr.photos.search&api_key=YOUR_FLICKR_API_KEY&text=" + URLEncoder.encode(searchQuery) + "&safe_search=1&format=json&nojsoncallback=1&license=4%2C5%2C8";
				URL url = new URL(urlString);
				URLConnection urlConnection = url.openConnection();
				StringBuilder result = new StringBuilder();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				String line;
				// Lines are joined without separators; JSON treats line breaks only as whitespace,
				// so the parsed result is the same.
				while ((line = bufferedReader.readLine()) != null)
				{
					result.append(line);
				}
				bufferedReader.close();
				System.out.println("Builder string => " + result.toString());
				responseJson = new JSONObject(result.toString());
			}
			catch (Exception e)
			{
				// Any failure, from network errors to malformed JSON, is only logged, and
				// responseJson stays null.
				Log.v("KM", "Error parsing data doInBackground ", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// The dialog is dismissed before parsing, so it closes even when the response cannot
			// be used.
			if (progressDialog != null)
				progressDialog.dismiss();

			if (responseJson != null)
			{
				try
				{
					// Expects the shape {"photos": {"photo": [...]}}; a response without it throws
					// JSONException and leaves the grid as it was.
					JSONArray thumbArray = responseJson.getJSONObject("photos").getJSONArray("photo");
					photos = parsePhotos(thumbArray);
					showPhotos(photos);
					System.out.println("Result array length => " + thumbArray.length());

					// An empty result array still replaces the grid with an empty adapter and
					// shows the empty-results text; any non-empty result hides that text.
					if (thumbArray.length() == 0)
					{
						emptyText.setVisibility(View.VISIBLE);
					}
					else
					{
						emptyText.setVisibility(View.GONE);
					}

					gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							progressDialog = new ProgressDialogHelper(getActivity());
							ImageDownloadTask imageDownloadTask = new ImageDownloadTask();

							photoPageUrl = "https://www.flickr.com/photos/" + photos.get(position).getOwner() + "/" + photos.get(position).getPhotoId() + "/";

							license = new Licence();
							license.setAuthor(photoPageUrl);
							license.setPhotoCount(111);

							// The large URL is downloaded, not the thumbnail, and license stays in
							// the field for ImageDownloadTask to deliver.
							imageDownloadTask.execute(photos.get(position).getLargeUrl());
						}
					});
					gridView.setVisibility(View.VISIBLE);
					infoText.setVisibility(View.GONE);
				}
				catch (JSONException e)
				{
					Log.v("KM", "Error parsing data. onPostExecute ", e);
				}
			}
		}
	}
	// endregion

	// region Utility Methods
	public ArrayList<FlickrPhoto> parsePhotos(JSONArray photoArray)
	{
		ArrayList<FlickrPhoto> photoList = new ArrayList<>();
		JSONObject object;
		try
		{
			for (int i = 0; i < photoArray.length(); i++)
			{
				object = photoArray.getJSONObject(i);
				// Builds two URLs for each entry from its farm, server, id and secret: the "_q"
				// form becomes the grid thumbnail and the "_c" form is the image downloaded on
				// tap; the flickr.photo.url system property, if set, replaces the whole host
				// prefix.
				String imgUrl = System.getProperty("flickr.photo.url", "https://farm" + object.getString("farm") + ".staticflickr.com/") + object.getString("server") + "/" + object.getString("id") + "_" + object.getString("secret") + "_q.jpg";
				String largeImageUrl = System.getProperty("flickr.photo.url", "https://farm" + object.getString("farm") + ".staticflickr.com/") + object.getString("server") + "/" + object.getString("id") + "_" + object.getString("secret") + "_c.jpg";
				String id = object.getString("id");
				String ownerId = object.getString("owner");
				FlickrPhoto photo = new FlickrPhoto(object.getString("title"), imgUrl, largeImageUrl);
				photo.setPhotoId(id);
				photo.setOwner(ownerId);
				photoList.add(photo);
			}
		}
		catch (JSONException e)
		{
			// A single entry missing any field makes the whole page return null rather than a
			// partial list.
			Log.v("KM", "Error with Photo Parse ", e);
			return null;
		}
		return photoList;
	}

	public void showPhotos(ArrayList<FlickrPhoto> array)
	{
		// A fresh adapter is created for each search, so old results are discarded, not merged.
		adapter = new FlickrPhotoAdapter(getActivity(), R.layout.item_flickr_row, array);
		gridView.setAdapter(adapter);
	}

	/**
	 * Checks if network is available or not
	 */
	private boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager
			= (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// False when there is no active network or when it is not yet connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	// endregion

	// region Async Task to fetch the selected photo from Flickr
	private class ImageDownloadTask extends AsyncTask<String, Void, String>
	{
		boolean isLandscape;
		String savedImagePath = null;

		@Override
		protected String doInBackground(String... strings)
		{
			try
			{
				// The URL content is cast to an InputStream and decoded straight into a Bitmap; a
				// stream BitmapFactory cannot decode gives null, which skips the save.
				InputStream input = (InputStream) new URL(strings[0]).getContent();
				Bitmap bitmap = BitmapFactory.decodeStream(input);
				input.close();
				if (bitmap != null)
				{
					isLandscape = (bitmap.getWidth() > bitmap.getHeight()) ? true : false;
					saveBitmap(bitmap);
				}
			}
			catch (Exception e)
			{
				Log.d("KM", "unable to download facebook Image", e);
				// Any failure clears savedImagePath, which onPostExecute treats as a failed
				// download.
				savedImagePath = null;
			}
			return null;
		}

		private void saveBitmap(Bitmap bitmap) throws IOException
		{
			// Every download is written to the same file in the external storage root, so each
			// pick overwrites the previous one.
			savedImagePath = Environment.getExternalStorageDirectory().toString() + "/fbsource" + ".png";
			File imageFile = new File(savedImagePath);
			imageFile.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(imageFile);
			// PNG is lossless, so the quality argument has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
		}

		@Override
		protected void onPostExecute(final String path)
		{
			try
			{
				// Reads savedImagePath rather than the task result, which doInBackground always
				// returns as null; if the fragment is detached, getActivity() returns null and the
				// catch swallows the exception, so nothing is delivered.
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (progressDialog != null)
							progressDialog.dismiss();

						// The path is delivered only if the network is still up and the download
						// and save succeeded.
						if (isNetworkAvailable() && savedImagePath != null)
						{
							// The license built at tap time goes out together with the path.
							listener.onImageResult(savedImagePath, license);
						}
						else
						{
							Toast.makeText(getContext(), R.string.msg_check_internet_connection, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
			catch (Exception ignore)
			{
			}
		}
	}
	// endregion
}
