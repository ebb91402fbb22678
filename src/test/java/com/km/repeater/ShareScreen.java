/*
 * Test helper that waits up to about 20 seconds, 400 rounds of 50 ms, for a save running off the
 * main thread to start ShareActivity. Each round idles the main looper so posted results run, then
 * checks the activity's queue of started screens.
 */
package com.km.repeater;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

/**
 * Waits for a screen's background save to open ShareActivity, and returns the file it was handed.
 */
public class ShareScreen {

    public static File awaitShared(Activity activity) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                // The first screen started must be ShareActivity; its imageUrl extra becomes the
                // returned File.
                assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
                return new File(next.getStringExtra("imageUrl"));
            }
            Thread.sleep(50);
        }
        throw new AssertionError("ShareActivity was not started");
    }
}
