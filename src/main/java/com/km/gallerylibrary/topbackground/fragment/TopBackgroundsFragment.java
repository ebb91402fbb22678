/*
 * Hosts the background picker: four tabs kept in step with a ViewPager of CategoryFragment pages,
 * fed from a map of categories. onCreateView uses the map held by TopBackgroundCache when it is
 * non-empty; otherwise it starts LoadBackgroundsTask. That task fetches the list off the main
 * thread, caches a non-empty result and then builds the tabs and pager, or else shows a
 * connectivity message. Selecting a tab moves the pager, and swiping to a page selects its tab.
 * Image paths reported by the pages pass through onImageReady to the hosting activity.
 */
package com.km.gallerylibrary.topbackground.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.km.gallerylibrary.listener.ImageListener;
import com.km.gallerylibrary.topbackground.adapter.BackgroundPagerAdapter;
import com.km.gallerylibrary.topbackground.bean.TopBackground;
import com.km.gallerylibrary.topbackground.network.TopBackgroundParser;
import com.km.gallerylibrary.utils.NetworkUtils;
import com.km.gallerylibrary.util.ProgressDialogHelper;
import com.km.gallerylibrary.util.TopBackgroundCache;
import com.km.repeater.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class TopBackgroundsFragment extends Fragment implements ViewPager.OnPageChangeListener, CategoryFragment.ImageselectListener{

    private static TopBackgroundsFragment instance;
    private Context context;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private BackgroundPagerAdapter pagerAdapter;
    /**
     * Used as the pager's page count; it matches the four tabs added in setupTabs and the indices
     * 0 to 3 that CategoryFragment maps to category keys.
     */
    private int categoryCount = 4;
    private HashMap<String, ArrayList<TopBackground>> backgrounds;
    private ImageListener host;
    private ProgressDialogHelper progressDialog;
    private LoadBackgroundsTask loadTask;
    private TextView messageView;
    private DisplayImageOptions displayOptions;
    /**
     * Controls the progress dialog. It becomes true only when a tab is selected while no map is
     * held, so the first load started from onCreateView shows no dialog.
     */
    boolean loading = false;
    public static TopBackgroundsFragment newInstance() {
        instance = new TopBackgroundsFragment();
        return instance;
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        // The hosting activity must implement ImageListener, or this cast throws
        // ClassCastException.
        host = (ImageListener)this.context;
        super.onAttach(context);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_top_backgrounds, container, false);

        tabLayout = v.findViewById(R.id.tabs);
        viewPager = v.findViewById(R.id.viewpagerForTopBG);
        messageView = v.findViewById(R.id.textview_msg);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_loader)
                .showImageOnFail(R.drawable.ic_loader)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // A non-empty cached map skips the network fetch entirely.
        this.backgrounds = TopBackgroundCache.getInstance().getTopBackgroundMap();
        if(this.backgrounds != null && this.backgrounds.size() > 0) {
            setupTabs();
            setupPager();
        }else{
            startLoading();
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private void setupTabs(){
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_forest));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_nature));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_tajmahal));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_waterfall));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Selecting a tab moves the pager. If no map has been loaded yet, it also starts a new
        // load with the dialog enabled.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                if(backgrounds != null){
                    loading = false;
                }else{
                    loading = true;
                    startLoading();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * View pager change listener
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * View pager change listener
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * View pager change listener
     */
    @Override
    public void onPageSelected(int position) {
        // Selecting the tab fires onTabSelected, which sets the pager to the page it already
        // shows.
        tabLayout.getTabAt(position).select();
    }

    /**
     * A new task is created on every call because an AsyncTask instance can be executed only once.
     */
    private void startLoading() {
        loadTask = new LoadBackgroundsTask();
        loadTask.execute();
    }

    @Override
    public void onImageReady(String imagePath, String imageName) {
        // The image name from the child page is dropped; the host gets the path and null.
        host.onImageResult(imagePath, null);
    }
    private class LoadBackgroundsTask
            extends AsyncTask<Void, Void, HashMap<String, ArrayList<TopBackground>>> {
        @Override
        protected HashMap<String, ArrayList<TopBackground>> doInBackground(Void... voids) {
            // Runs off the main thread; the result goes to onPostExecute, which runs on the main
            // thread.
            return loadFromServer(voids);
        }

        @Override
        protected void onPreExecute() {
            if (loading) {
                progressDialog = new ProgressDialogHelper((Activity) context);
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(HashMap<String, ArrayList<TopBackground>> topBackgroundHashMap) {
            onBackgroundsLoaded(topBackgroundHashMap);
        }

        protected HashMap<String, ArrayList<TopBackground>> loadFromServer(Void... voids) {
            if (NetworkUtils.isConnected(context)) {
                try {
                    // The URL comes from the "topbackgrounds.url" system property, with a built-in
                    // default. Any exception, including a parse failure, ends in a null return,
                    // just as having no connection does.
                    return TopBackgroundParser.fetchTopBackgrounds(System.getProperty("topbackgrounds.url", "http://backgrounds.example/topbackgrounds/top_background.json"));
                } catch (Exception e) {
                    if (loading && progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void onBackgroundsLoaded(HashMap<String, ArrayList<TopBackground>> backgrounds) {

            if (loading && progressDialog != null) {
                progressDialog.dismiss();
            }
            // A non-empty result replaces both the field and the cached map, so later views of
            // this fragment reuse it without fetching again.
            if (backgrounds != null && backgrounds.size() > 0) {
                TopBackgroundsFragment.this.backgrounds = backgrounds;
                TopBackgroundCache.getInstance().setTopBackgroundMap(TopBackgroundsFragment.this.backgrounds);
                if (pagerAdapter != null) {
                    pagerAdapter = null;
                }
                setupTabs();
                setupPager();
            } else {
                // A null or empty result shows the check-internet message and hides the pager.
                messageView.setText(context.getString(R.string.lable_check_internet));
                messageView.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
            }
            super.onPostExecute(backgrounds);
        }


    }

    /**
     * A new adapter is built on each call. Using the child fragment manager makes each
     * CategoryFragment a child of this fragment, which CategoryFragment.onAttach depends on for
     * its getParentFragment cast. This fragment is registered as the page-change listener so
     * swipes update the tabs.
     */
    private void setupPager(){
        if (pagerAdapter != null) {
            pagerAdapter = null;
        }
        pagerAdapter = new BackgroundPagerAdapter(getChildFragmentManager(), this.backgrounds, this.categoryCount);

        viewPager.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);

        viewPager.setAdapter(this.pagerAdapter);

        viewPager.setOnPageChangeListener(this);
    }
}
