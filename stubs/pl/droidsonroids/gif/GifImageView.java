/*
 * Stand-in for android-gif-drawable's GifImageView, whose native GIF decoder cannot load on the
 * JVM. It is a plain ImageView: setImageURI shows the file (a JPEG, or a GIF's first frame) as a
 * still image, so only the GIF animation is lost.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
