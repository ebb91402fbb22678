/*
 * Application subclass that stores itself in a static field when the process starts and then
 * configures the object returned by ImageLoader.getInstance() with display options and a configuration built with
 * builder chains. Android runs Application.onCreate before any activity, so this setup is in place
 * before any screen of the app is created.
 */
package com.km.repeater;

import android.app.Application;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

public class ApplicationController extends Application {

private static ApplicationController			instance;

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }


    @Override
    public void onTerminate()
    {
        super.onTerminate();
    }
    
     @Override
    public void onCreate () {
       super.onCreate();
        instance = this;                               

        StorageUtils.getOwnCacheDirectory(getApplicationContext(), "UniversalImageLoader/Cache");

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading)
                .cacheInMemory()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        // 10 * 1024 * 1024 is 10,485,760, or 10 MiB. The defaultOptions built just above are
        // passed into this chain, so they must be built first.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(5)
                .threadPriority(4)
                .denyCacheImageMultipleSizesInMemory()                
                        .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache())
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(10 * 1024 * 1024))
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .defaultDisplayImageOptions(defaultOptions)
                .build());
        
    }
    
}
