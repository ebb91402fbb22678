/*
 * Configures itself from the launching intent: "title" replaces the toolbar title, and
 * "isCutSelected" decides how many pages TabsPagerAdapter shows and how many tabs get titles. When
 * an image is chosen, the ImageListener callback onImageResult puts it in the result Intent and
 * closes the screen. Back presses go to GalleryFragment's static instance before the activity
 * handles them.
 */
package com.km.gallerylibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.km.gallerylibrary.gallery.fragment.GalleryFragment;
import com.km.gallerylibrary.listener.ImageListener;
import com.km.gallerylibrary.model.Licence;
import com.km.gallerylibrary.pager.TabsPagerAdapter;
import com.km.repeater.R;

/**
 * Picks one image: page 0 browses the device's albums, page 1 (when isCutSelected) the online top
 * backgrounds. The picked image's file path returns under "path".
 */
public class GalleryTabsPagerActivity extends AppCompatActivity implements ImageListener {

    /**
     * Indexed by page position, so the order must match the adapter's pages; only the first
     * pageCount entries are used.
     */
    private static final int[] TAB_TITLES = {R.string.tab_gallery, R.string.tab_top_backgrounds};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_tabs_pager);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            getSupportActionBar().setTitle(title);
        }

        // For example, when the extra is missing this is 1, so only the gallery page is shown and
        // only TAB_TITLES[0] is used.
        int pageCount = getIntent().getBooleanExtra("isCutSelected", false) ? 2 : 1;
        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager(), pageCount));
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager rebuilds the tabs from the adapter, so tab texts have to be set after
        // that call or they would be replaced.
        for (int i = 0; i < pageCount; i++) {
            tabLayout.getTabAt(i).setText(TAB_TITLES[i]);
        }
    }

    @Override
    public void onImageResult(String path, Licence licence) {
        Intent intent = new Intent();
        intent.putExtra("path", path);
        // The "licence" extra is only present when the page supplied one, so readers of the result
        // must allow for it being absent.
        if (licence != null) {
            intent.putExtra("licence", licence);
        }
        // The result is set before finish so the caller receives RESULT_OK with the path.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * The gallery page goes back from an image grid to the album list first; only then does back
     * close the screen.
     */
    @Override
    public void onBackPressed() {
        GalleryFragment gallery = GalleryFragment.getInstance();
        // A false return means the fragment handled back itself; a null instance goes straight to
        // closing.
        if (gallery == null || gallery.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing here without setResult leaves the default RESULT_CANCELED for the caller.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
