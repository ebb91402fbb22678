/*
 * Robolectric tests for the cut route of StartScreenActivity. `onCut` is called directly, the
 * permission request is answered, and the picker's result is fed back to check that
 * CutPhotoActivity opens with the picked path and licence. The second test rebuilds the screen
 * between the pick and its result.
 */
package com.km.repeater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.km.gallerylibrary.GalleryTabsPagerActivity;
import com.km.repeater.cut.CutPhotoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartScreenActivityTest {

    @Test
    public void cutAsksForStoragePicksAPhotoAndOpensTheCutScreen() {
        StartScreenActivity activity = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        ShadowActivity screen = shadowOf(activity);
        // Called with a null view, since no button is tapped.
        activity.onCut(null);
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        // The request holds two permissions, with write storage at index 1, so the answer below
        // carries two GRANTED entries in the same order.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[1]);
        // Granting on the shadow makes later permission checks pass, not just the callback.
        screen.grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        assertEquals(GalleryTabsPagerActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertTrue(pick.intent.getBooleanExtra("isCutSelected", false));
        assertEquals(activity.getString(R.string.title_choose_photo_to_cut), pick.intent.getStringExtra("title"));
        // The screen stays open while the picker is showing.
        assertFalse(activity.isFinishing());

        screen.receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("path", "/photos/a.jpg").putExtra("licence", "http://127.0.0.1/l"));
        Intent cut = screen.getNextStartedActivity();
        assertEquals(CutPhotoActivity.class.getName(), cut.getComponent().getClassName());
        assertEquals("/photos/a.jpg", cut.getStringExtra("url"));
        assertEquals("http://127.0.0.1/l", cut.getStringExtra("licence"));
        assertTrue(cut.getBooleanExtra("iscut", false));
        assertFalse(cut.getBooleanExtra("iscollage", true));
        // Once the cut screen is started, the start screen finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPickReachingTheStartScreenRecreatedMeanwhileStillOpensTheCutScreen() {
        ActivityController<StartScreenActivity> controller = Robolectric.buildActivity(StartScreenActivity.class).setup();
        // Both permissions are granted before `onCut`, so no request is made and the picker starts
        // at once.
        shadowOf(controller.get()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller.get().onCut(null);
        ShadowActivity.IntentForResult pick = shadowOf(controller.get()).getNextStartedActivityForResult();

        // The system destroys the screen behind the gallery and makes it anew for the result.
        controller.recreate();
        shadowOf(controller.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("path", "/photos/a.jpg"));
        Intent cut = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(CutPhotoActivity.class.getName(), cut.getComponent().getClassName());
        assertEquals("/photos/a.jpg", cut.getStringExtra("url"));
    }
}
