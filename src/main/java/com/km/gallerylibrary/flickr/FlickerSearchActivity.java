/*
 * Hosts a photo search screen made of two fragments: a BackgroundFragment whose picks arrive
 * through the nine onBackground…Selected callbacks, and a FlickrSearchFragment that runs searches
 * and shows results. Text from the search box, sent by the button or the Enter key, and every
 * background pick all end in the same call, searchFragment.search, with searchText set to that
 * query just before. When the results fragment reports a downloaded image through onImageResult,
 * the activity hands the path and any licence back to its caller as an OK result and finishes.
 */
package com.km.gallerylibrary.flickr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.km.gallerylibrary.listener.ImageCallback;
import com.km.gallerylibrary.fragment.BackgroundFragment;
import com.km.gallerylibrary.flickr.fragment.FlickrSearchFragment;
import com.km.gallerylibrary.model.Licence;
import com.km.repeater.R;

public class FlickerSearchActivity extends AppCompatActivity implements BackgroundFragment.BackgroundSelectionListener, ImageCallback
{
	private Toolbar toolbar;
	private FlickrSearchFragment searchFragment;
	private BackgroundFragment topSearchFragment;
	private EditText searchEditText;
	/**
	 * Last query passed to searchFragment.search; each entry point overwrites it just before
	 * making that call.
	 */
	private String searchText;
	private ImageView searchButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flickr);
		// Created before setupFragments because that step adds this same instance to the
		// container; a recreated activity takes back the restored one instead.
		searchFragment = savedInstanceState == null ? FlickrSearchFragment.newInstance(this)
			: (FlickrSearchFragment) getSupportFragmentManager().findFragmentById(R.id.flickrFragmentContainer);
		toolbar = findViewById(R.id.toolbarflickrsearch);
		setSupportActionBar(toolbar);
		// Shows the Up arrow; its android.R.id.home clicks are turned into a back press in
		// onOptionsItemSelected.
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Fragments are added only on a fresh start; after recreation the fragment manager
		// restores both itself, so adding them again would stack duplicates in the containers.
		if (savedInstanceState == null)
			setupFragments();
		searchEditText = findViewById(R.id.edittext_search);
		searchButton = findViewById(R.id.imageview_search);

		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The query is read from the box at click time, so an empty box still reaches
				// search, which then shows its enter-text toast instead of searching.
				hideKeyboard(FlickerSearchActivity.this);
				searchText = searchEditText.getText().toString();
				searchFragment.search(searchText);
			}
		});

		searchEditText.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Reacts only to ACTION_DOWN, so one Enter press, which sends both a down and an
				// up event, starts a single search rather than two.
				if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					hideKeyboard(FlickerSearchActivity.this);
					searchText = searchEditText.getText().toString();
					searchFragment.search(searchText);
				}

				// Returning false leaves the key event unconsumed, so the EditText still gets its
				// default Enter handling.
				return false;
			}
		});
	}

	/**
	 * Does nothing when no view has focus.
	 */
	public static void hideKeyboard(Activity activity)
	{
		// The soft keyboard is tied to a window, so the token is taken from whichever view
		// currently has focus.
		InputMethodManager inputManager =
			(InputMethodManager) activity.
				getSystemService(Context.INPUT_METHOD_SERVICE);

		if (activity.getCurrentFocus() != null)
			inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}

	/**
	 * Setup fragments
	 */
	private void setupFragments()
	{
		topSearchFragment = new BackgroundFragment();
		addFragment(R.id.flickrTopSearchFragmentContainer, topSearchFragment, "topsearch");

		// replace puts the searchFragment built in onCreate into the results container; neither
		// this transaction nor addFragment uses the back stack, so Back finishes the activity
		// instead of popping a fragment.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.flickrFragmentContainer, searchFragment);
		ft.commit();
	}

	private void addFragment(int viewId, Fragment fragment, String fragmentTag)
	{
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Custom animations apply only to operations added after this call, so they must be set
		// before add.
		ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		ft.add(viewId, fragment, fragmentTag);
		ft.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toolbar Up arrow behaves exactly like the back button.
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onImageResult(String selectedImagePath, Licence licence)
	{
		// The result carries the image path under "path" and, only when one is given, the Licence
		// under "licence"; a caller must handle the licence extra being absent.
		Intent intent = new Intent();
		intent.putExtra("path", selectedImagePath);
		if (licence != null)
		{
			intent.putExtra("licence", licence);
		}
		setResult(Activity.RESULT_OK, intent);
		// Finishing right after setResult delivers the OK result to the activity that started this
		// one.
		finish();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onBackground1Selected(String text)
	{
		// Each of the nine background callbacks does the same thing: store the picked text as the
		// query and run it through the results fragment, so they differ only in which callback the
		// BackgroundFragment invokes.
		searchText = text;
		searchFragment.search(searchText);
	}

	@Override
	public void onBackground2Selected(String text)
	{
		searchText = text;
		searchFragment.search(searchText);
	}

	@Override
	public void onBackground3Selected(String text)
	{
		searchText = text;
		searchFragment.search(searchText);
	}

	@Override
	public void onBackground4Selected(String text)
	{
		searchText = text;
		searchFragment.search(searchText);
	}

	@Override
	public void onBackground5Selected(String text)
	{
		searchText = text;
		searchFragment.search(searchText);
	}

	@Override
	public void onBackground6Selected(String text)
	{
		searchText = text;
		searchFragment.search(searchText);
	}

	@Override
	public void onBackground7Selected(String text)
	{
		searchText = text;
		searchFragment.search(searchText);
	}

	@Override
	public void onBackground8Selected(String text)
	{
		searchText = text;
		searchFragment.search(searchText);
	}

	@Override
	public void onBackground9Selected(String text)
	{
		searchText = text;
		searchFragment.search(searchText);
	}
}
