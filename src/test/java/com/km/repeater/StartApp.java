/*
 * The app's start, not part of the test run (Robolectric, its host, lives among the tests):
 *     mvn -B -ntp test -Dtest=StartApp
 * starts the stand-in server and points the address settings at it, launches the app from its launcher
 * intent (the real ApplicationController, then MainActivity), prints what the home screen shows and
 * saves a screenshot as target/home-screen.png.
 */
package com.km.repeater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        StandInServer server = StandInServer.start(0);
        // The address properties are set before the app is launched, so code reading them at start
        // sees the server's base URL followed by each path.
        System.setProperty("topbackgrounds.url", server.baseUrl() + "/topbackgrounds/top_background.json");
        System.setProperty("flickr.api.url", server.baseUrl() + "/flickr/services/rest/");
        System.setProperty("flickr.photo.url", server.baseUrl() + "/flickr/");
        System.setProperty("pixabay.api.url", server.baseUrl() + "/pixabay/api/");
        System.setProperty("unsplash.api.url", server.baseUrl() + "/unsplash/search/photos");

        Context app = RuntimeEnvironment.getApplication();
        // The launcher screen comes from the package's launch intent rather than a named class, so
        // the run starts the way a device launcher would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The cast is unchecked, which is what the `@SuppressWarnings` on the method covers.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs main-looper work posted during start, including delayed messages due within one
        // second of the paused clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("Application: " + app.getClass().getName() + ", stand-in server at " + server.baseUrl());
        System.out.println("Screen: " + home.getClass().getName());
        System.out.println("Title: " + ((Toolbar) home.findViewById(R.id.toolbar)).getTitle());
        // Prints whether each of the four home buttons is shown and selected, under its resource
        // entry name.
        for (int id : new int[]{R.id.btn_cut_photo, R.id.btn_your_cut_photos, R.id.fab_repeat_photos, R.id.fab_repeat_camera}) {
            View button = home.findViewById(id);
            System.out.println("Button " + home.getResources().getResourceEntryName(id) + ": "
                    + (button.isShown() ? "shown" : "hidden") + (button.isSelected() ? ", selected" : ", not selected"));
        }
        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        // Lists each drawer menu item's title in menu order.
        for (int i = 0; i < drawer.size(); i++) {
            System.out.println("Drawer item: " + drawer.getItem(i).getTitle());
        }

        View screen = home.getWindow().getDecorView();
        // `setup()` laid the decor view out, so its width and height give the bitmap's size.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory the test runs in.
        try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home-screen.png (" + shot.getWidth() + "x" + shot.getHeight() + ")");
        server.stop();
    }
}
