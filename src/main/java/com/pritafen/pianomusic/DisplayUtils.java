/*
 * Small helpers reading orientation, screen width and theme or style values from a Context's
 * resources.
 */
package com.pritafen.pianomusic;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.TypedValue;

final class DisplayUtils {
    private DisplayUtils() {
    }

    static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The resource a theme attribute points at, or 0 when the theme does not set it. */
    static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resourceId is 0 also when the attribute holds a literal value rather than a reference.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary text colour of a style. */
    static TypedValue resolveTypedValue(Context context, int styleResId) {
        TypedValue value = new TypedValue();
        TypedArray array = context.obtainStyledAttributes(styleResId, new int[]{android.R.attr.textColorPrimary});
        array.getValue(0, value);
        // The value was copied into the TypedValue first, since the array must not be used after
        // recycle.
        array.recycle();
        return value;
    }

    /** -1 when the value is no colour. */
    static int toColor(TypedValue value) {
        // Only the integer colour types qualify; a reference or any other type gives -1.
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT ? value.data : -1;
    }
}
