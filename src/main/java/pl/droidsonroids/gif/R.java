package pl.droidsonroids.gif;

public final class R {
    public static final class styleable {
        public static final int[] GifTextureView;
        /**
         * The int constants are indexes into the matching array above, so reordering an array
         * changes which attribute each index names.
         */
        public static final int GifTextureView_gifSource = 0;
        public static final int GifTextureView_isOpaque = 1;
        public static final int[] GifView;
        public static final int GifView_freezesAnimation = 0;
        public static final int GifView_loopCount = 1;
        
        static {
            GifTextureView = new int[]{2130903217, 2130903236};
            GifView = new int[]{2130903215, 2130903268};
        }
    }
}
