/*
 * Application subclass that stores itself in a static field when the process starts and then
 * configures the object returned by d_2.a() with display options and a configuration built with
 * builder chains. Android runs Application.onCreate before any activity, so this setup is in place
 * before any screen of the app is created.
 */
package com.km.repeater;

import android.app.Application;

import com.b.a.a.a.b.b;
import com.b.a.b.a.d;
import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.b.a.b.e_2;
import com.b.a.c.f;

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

        f.a(getApplicationContext(), "UniversalImageLoader/Cache");

        c_2 defaultOptions = new c_2.a()
                .a(R.drawable.loading)
                .a()
                .b()
                .a(d.EXACTLY)
                .c();

        // 10 * 1024 * 1024 is 10,485,760, or 10 MiB. The defaultOptions built just above are
        // passed into this chain, so they must be built first.
        d_2.a().a(new e_2.a(getApplicationContext())
                .a(5)
                .b(4)
                .a()                
                        .a(new com.b.a.a.b.a.d())
                .a(new com.b.a.a.b.a.b(10 * 1024 * 1024))
                .a(new b())
                .a(defaultOptions)
                .b());
        
    }
    
}
