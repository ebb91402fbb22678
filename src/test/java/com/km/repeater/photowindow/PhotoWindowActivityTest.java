package com.km.repeater.photowindow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.SwitchCompat;

import com.km.repeater.R;
import com.km.repeater.ShareScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

@RunWith(RobolectricTestRunner.class)
public class PhotoWindowActivityTest {

    // On a device the public folders lie under the external storage root. FileProvider keeps the
    // roots it read in a static cache, which here would outlive each test's storage folder.
    @Before
    public void publicFoldersUnderExternalStorage() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    /** Opens the screen on a 400x300 photo: red with a blue top-left quarter and a green border. */
    private static PhotoWindowActivity open() throws Exception {
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.RED);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        canvas.drawRect(0, 0, 200, 150, paint);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(40);
        canvas.drawRect(0, 0, 400, 300, paint);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoWindowActivity.class)
                .putExtra("imgUrl", file.getPath());
        PhotoWindowActivity activity = Robolectric.buildActivity(PhotoWindowActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps save and waits for the share screen, returning the GIF it was handed. */
    private static File save(PhotoWindowActivity activity) throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.action_save);
        return ShareScreen.awaitShared(activity);
    }

    /** Checks the GIF89a header and the endless NETSCAPE2.0 loop, and returns the frames. */
    private static List<BufferedImage> loopingFrames(File gif) throws Exception {
        String bytes = new String(Files.readAllBytes(gif.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(bytes.startsWith("GIF89a"));
        assertTrue(bytes.contains("NETSCAPE2.0\u0003\u0001\u0000\u0000"));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        List<BufferedImage> frames = new ArrayList<>();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            for (int i = 0; i < reader.getNumImages(true); i++) {
                frames.add(reader.read(i));
            }
        }
        return frames;
    }

    private static int[] pixels(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    private static int[] draw(WindowView view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @Test
    public void showsNestedWindowsOfTheChosenShapeAndAnimatesTheZoom() throws Exception {
        PhotoWindowActivity activity = open();
        WindowView view = activity.findViewById(R.id.windowview);
        assertFalse(Arrays.equals(draw(view), draw(view)));

        activity.findViewById(R.id.switchbutton).performClick();
        int[] quads = draw(view);
        assertArrayEquals(quads, draw(view));
        // the photo's green border shows again around the largest window, a quarter into the view
        assertEquals(Color.GREEN, quads[view.getHeight() / 2 * view.getWidth() + view.getWidth() / 4 + 2]);

        activity.findViewById(R.id.imageview_circle).performClick();
        assertFalse(Arrays.equals(quads, draw(view)));
    }

    @Test
    public void savesLoopingGifOfTheZoomAndAnotherShapeGivesOtherFrames() throws Exception {
        PhotoWindowActivity activity = open();
        SwitchCompat animate = activity.findViewById(R.id.switchbutton);
        assertTrue(animate.isChecked());
        WindowView view = activity.findViewById(R.id.windowview);

        File gif = save(activity);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), gif.getParentFile());
        assertEquals(activity.getString(R.string.gif_saved), ShadowToast.getTextOfLatestToast());
        List<BufferedImage> quadFrames = loopingFrames(gif);
        assertEquals(14, quadFrames.size());
        // each frame is the largest window zoomed to the view's width, as the screen shows it;
        // the first one shows the whole photo again, its green border at the frame's edge
        for (BufferedImage frame : quadFrames) {
            assertEquals(view.getWidth(), frame.getWidth(), 1);
            assertEquals(view.getWidth() * 3 / 4, frame.getHeight(), 1);
        }
        assertEquals(Color.GREEN, quadFrames.get(0).getRGB(view.getWidth() / 50, view.getWidth() * 3 / 8));
        assertFalse(Arrays.equals(pixels(quadFrames.get(0)), pixels(quadFrames.get(7))));

        activity.findViewById(R.id.imageview_heart).performClick();
        List<BufferedImage> heartFrames = loopingFrames(save(activity));
        assertEquals(14, heartFrames.size());
        assertFalse(Arrays.equals(pixels(quadFrames.get(7)), pixels(heartFrames.get(7))));
    }

    @Test
    public void savingWhileTheZoomAnimatesKeepsTheWholeCycleAndAnimatesAgain() throws Exception {
        PhotoWindowActivity activity = open();
        WindowView view = activity.findViewById(R.id.windowview);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // the screen goes on drawing while the GIF is made
        for (int i = 0; i < 40; i++) {
            draw(view);
        }
        assertEquals(14, loopingFrames(ShareScreen.awaitShared(activity)).size());
        assertFalse(Arrays.equals(draw(view), draw(view)));
    }

    @Test
    public void savesInTheFullestDcimFolderOtherThanFacebook() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File facebook = new File(dcim, "Facebook");
        File album = new File(dcim, "Album");
        assertTrue(facebook.mkdirs() && album.mkdirs());
        for (int i = 0; i < 3; i++) {
            assertTrue(new File(facebook, i + ".jpg").createNewFile());
        }
        assertTrue(new File(album, "0.jpg").createNewFile());

        File gif = save(open());
        assertEquals(album, gif.getParentFile());
    }
}
