/*
 * Hosts two fragments and turns their output into this screen's result: a BackgroundFragment of
 * preset choices and a PixabaySearchFragment that runs searches and shows the result grid. Text
 * typed in the search box (sent by the search button or Enter) and each preset callback are all
 * passed to pixabayFragment.search, and the last one is kept in query. When the search fragment
 * reports a saved image through onImageResult, the activity sets RESULT_OK with the file path and
 * optional licence and finishes. The fragment tag used when adding the search fragment must match
 * the one used to look it up after recreation.
 */
package com.km.gallerylibrary.pixabay;

import android.app.Activity;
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
import com.km.gallerylibrary.model.Licence;
import com.km.gallerylibrary.pixabay.fragment.PixabaySearchFragment;
import com.km.repeater.R;

/**
 * The activity to search pixabay image
 *
 */

public class PixabayImageSearchActivity extends AppCompatActivity implements BackgroundFragment.BackgroundSelectionListener,
        ImageCallback {

    private Toolbar toolbar;
    private BackgroundFragment webSearchFragment;
    private PixabaySearchFragment pixabayFragment;
    private EditText searchEdit;
    private ImageView searchButton;
    /**
     * Last text sent to the search fragment, written by each search path in this class.
     */
    private String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pixabay_image_search);

        toolbar = findViewById(R.id.toolbarpixabaysearch);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On first creation both fragments are built and added; after recreation the fragment
        // manager restores them, so only the reference is looked up by the tag setupFragments
        // used; a different tag would leave pixabayFragment null and the first search would throw.
        if (savedInstanceState == null)
            setupFragments();
        else
            pixabayFragment = (PixabaySearchFragment) getSupportFragmentManager().findFragmentByTag("pixavaysearch");

        searchEdit = findViewById(R.id.edittext_search);
        searchButton = findViewById(R.id.imageview_search);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden first and the raw field text is sent; trimming and the
                // empty-text check happen inside search.
                hideSoftKeyboard(PixabayImageSearchActivity.this);
                query = searchEdit.getText().toString();
                pixabayFragment.search(query);
            }
        });

        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN half of an Enter press triggers a search, so one press
                // (down and up) searches once, not twice.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    hideSoftKeyboard(PixabayImageSearchActivity.this);
                    query = searchEdit.getText().toString();
                    pixabayFragment.search(query);

                    // Both branches return false, so the EditText still gets to handle the key
                    // itself.
                    return false;
                }
                return false;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up arrow enabled in onCreate just closes the screen; no result is set, so the caller
        // gets RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {

            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Does nothing when no view has focus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
    }

    /*
   * Initialize fragments
   */
    private void setupFragments() {
        pixabayFragment = PixabaySearchFragment.newInstance(this);
        // Both fragments are added at first creation (a recreated activity gets them restored);
        // the search fragment holds this activity as its ImageCallback, which is how
        // onImageResult is reached.
        addFragment(R.id.pixabayFragmentContainer, pixabayFragment, "pixavaysearch");
        webSearchFragment = new BackgroundFragment();
        addFragment(R.id.topWebSearchFragmentContainer, webSearchFragment, "topsearch");

    }

    /**
     * commit() only schedules the transaction, so the fragment is attached after this call
     * returns, with fade in and out animations.
     */
    private void addFragment(int containerId, Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.add(containerId, fragment, tag);
        transaction.commit();
    }

    /**
     * Reached from the search fragment after a picked image has been saved to a file; callers read
     * "path" always but must treat "licence" as optional, since it is added only when non-null.
     */
    @Override
    public void onImageResult(String selectedImagePath, Licence licence) {


        Intent intent = new Intent();

        intent.putExtra("path", selectedImagePath);

        if (licence != null) {
            intent.putExtra("licence", licence);
        }

        setResult(Activity.RESULT_OK, intent);
        finish();

    }


    /**
     * All nine preset callbacks behave alike: each stores the preset text and runs the same search
     * as typed text, so picking a preset replaces the grid once results arrive.
     */
    @Override
    public void onBackground1Selected(String query) {
        this.query = query;
        pixabayFragment.search(this.query);
    }

    @Override
    public void onBackground2Selected(String query) {
        this.query = query;
        pixabayFragment.search(this.query);

    }

    @Override
    public void onBackground3Selected(String query) {
        this.query = query;
        pixabayFragment.search(this.query);
    }

    @Override
    public void onBackground4Selected(String query) {
        this.query = query;
        pixabayFragment.search(this.query);
    }

    @Override
    public void onBackground5Selected(String query) {
        this.query = query;
        pixabayFragment.search(this.query);
    }

    @Override
    public void onBackground6Selected(String query) {
        this.query = query;
        pixabayFragment.search(this.query);
    }

    @Override
    public void onBackground7Selected(String query) {
        this.query = query;
        pixabayFragment.search(this.query);
    }

    @Override
    public void onBackground8Selected(String query) {
        this.query = query;
        pixabayFragment.search(this.query);
    }

    @Override
    public void onBackground9Selected(String query) {
        this.query = query;
        pixabayFragment.search(this.query);
    }

}
