/*
 * Boots the manifest's application under Robolectric and checks that it is the
 * ApplicationController and that its startup has already initialised the shared ImageLoader
 * singleton.
 */
package com.km.repeater;

import static org.junit.Assert.assertTrue;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationControllerTest {

    @Test
    public void manifestApplicationStartsImageLoader() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationController);
        assertTrue(ImageLoader.getInstance().isInited());
    }
}
