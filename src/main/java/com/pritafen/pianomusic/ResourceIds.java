package com.pritafen.pianomusic;

/**
 * Resource ids the library views read.
 */
final class ResourceIds {
    private ResourceIds() {
    }

    static final class Styleable {
        /** Index 0 is the scrim drawable. */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
