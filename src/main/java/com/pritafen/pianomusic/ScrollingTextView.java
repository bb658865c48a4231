/*
 * A TextView that always reports itself focused and drops focus losses, so behaviour that TextView
 * ties to focus, such as a marquee ellipsize, keeps running.
 */
package com.pritafen.pianomusic;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(final Context context) {
        super(context);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * TextView checks isFocused when deciding whether to scroll a marquee, so returning true keeps
     * it scrolling even while another view holds real focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(final boolean gainFocus, final int direction, final Rect previouslyFocusedRect) {
        // Only focus gains are passed on; a loss would stop the marquee.
        if ( gainFocus ) {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        // A loss of window focus is likewise swallowed.
        if ( hasWindowFocus ) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }


}
