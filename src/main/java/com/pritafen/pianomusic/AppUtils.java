/*
 * Small lookups on the app's resources and application info: its label, its default theme and the
 * name of a top screen by index.
 */
package com.pritafen.pianomusic;

import android.content.Context;

final class AppUtils {
    private AppUtils() {
    }

    /** The name the app goes by, which its theme is built around. */
    static String getThemeName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    static int getDefaultThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The top screen at index in activity_000_classes, or "" for an invalid index. */
    static String getParentName(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // An out-of-range index, negative or too large, gives "" rather than an exception; with
        // three names, index 3 gives "".
        return index >= 0 && index < classes.length ? classes[index] : "";
    }
}
