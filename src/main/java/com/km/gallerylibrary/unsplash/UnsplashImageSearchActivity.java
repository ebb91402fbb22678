/*
 * Hosts an Unsplash search screen built from two fragments. The text field and button feed a query
 * to UnsplashSearchFragment, and BackgroundFragment offers preset queries through
 * onBackground1Selected to onBackground9Selected. The search fragment reports a downloaded image
 * back through onImageResult, which ends the activity with RESULT_OK and an Intent carrying the
 * file path under "path" and, when present, the licence under "licence". Every search path stores
 * the text in query and calls unsplashFragment.search, so unsplashFragment must be set before any
 * of them runs.
 */
package com.km.gallerylibrary.unsplash;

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
import com.km.gallerylibrary.unsplash.fragment.UnsplashSearchFragment;
import com.km.repeater.R;

public class UnsplashImageSearchActivity extends AppCompatActivity implements BackgroundFragment.BackgroundSelectionListener, ImageCallback{

    private Toolbar toolbar;
    private EditText searchEditText;
    private ImageView searchButton;

    private UnsplashSearchFragment unsplashFragment;
    private BackgroundFragment topWebFragment;

    private String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unsplash_image_search);

        toolbar = findViewById(R.id.toolbarunsplashsearch);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Fragments are created before the listeners below, since those listeners call
        // unsplashFragment.search; a recreated activity takes back the restored ones.
        if (savedInstanceState == null)
            setupFragments();
        else
            unsplashFragment = (UnsplashSearchFragment) getSupportFragmentManager().findFragmentByTag("unsplashsearch");
        searchEditText = findViewById(R.id.edittext_search);
        searchButton = findViewById(R.id.imageview_search);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(UnsplashImageSearchActivity.this);
                query = searchEditText.getText().toString();
                unsplashFragment.search(query);
            }
        });

        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the key-down half of Enter starts a search, so one press starts one search
                // instead of two. Returning false lets the event go on to the default handling.
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    hideKeyboard(UnsplashImageSearchActivity.this);
                    query = searchEditText.getText().toString();
                    unsplashFragment.search(query);
                    return false;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            finish(); // close this activity
        }
        // Other items, and the home item after finish, still go to the default handling, whose
        // result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing when no view has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);

        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView != null)
            inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(),
                    0);
    }

    /**
     * Both fragments are added on the first onCreate; after recreation the system restores them.
     */
    private void setupFragments() {

        // The activity passes itself as the ImageCallback, so the fragment's onImageResult calls
        // reach this class.
        unsplashFragment = UnsplashSearchFragment.newInstance(this);
        // This tag must match the one used in onCreate to find the fragment again after
        // recreation.
        addFragment(R.id.unsplashFragmentContainer, unsplashFragment, "unsplashsearch");

        // topWebFragment is assigned only here, so after recreation it stays null; only
        // unsplashFragment is looked up again.
        topWebFragment = new BackgroundFragment();
        addFragment(R.id.topWebSearchFragmentContainer, topWebFragment, "topsearch");

    }

    private void addFragment(int container, Fragment fragment, String tag) {

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Both are the platform's stock animations, used as the enter and exit animations for this
        // transaction.
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        fragmentTransaction.add(container, fragment, tag);
        // commit schedules the add rather than running it at once; the fragment's view exists only
        // after the manager executes the transaction.
        fragmentTransaction.commit();

    }
    @Override
    public void onImageResult(String selectedImagePath, Licence licence) {

        // The caller reads the chosen file from "path"; "licence" is absent when the fragment
        // supplied none.
        Intent intent = new Intent();
        intent.putExtra("path",selectedImagePath);

        if (licence != null)
            intent.putExtra("licence",licence);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackground1Selected(String query) {
        // Each of the nine preset callbacks does the same thing: it remembers the query and runs
        // it, so picking a preset behaves like typing it and pressing search.
        this.query = query;
        unsplashFragment.search(this.query);
    }

    @Override
    public void onBackground2Selected(String query) {
        this.query = query;
        unsplashFragment.search(this.query);
    }

    @Override
    public void onBackground3Selected(String query) {
        this.query = query;
        unsplashFragment.search(this.query);
    }

    @Override
    public void onBackground4Selected(String query) {
        this.query = query;
        unsplashFragment.search(this.query);
    }

    @Override
    public void onBackground5Selected(String query) {
        this.query = query;
        unsplashFragment.search(this.query);
    }

    @Override
    public void onBackground6Selected(String query) {
        this.query = query;
        unsplashFragment.search(this.query);
    }

    @Override
    public void onBackground7Selected(String query) {
        this.query = query;
        unsplashFragment.search(this.query);
    }

    @Override
    public void onBackground8Selected(String query) {
        this.query = query;
        unsplashFragment.search(this.query);
    }

    @Override
    public void onBackground9Selected(String query) {
        this.query = query;
        unsplashFragment.search(this.query);
    }
}
