/*
 * Paints the insetForeground drawable over the inset strips along the edges of a LinearLayout, on
 * top of its children. The insets arrive through fitSystemWindows, which keeps a copy, enables
 * drawing only when a drawable was set, and posts a redraw. draw then fills four strips from that
 * copy. Until insets arrive, or whenever no drawable is set, nothing extra is painted.
 */
package com.pritafen.pianomusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;


/**
 * A LinearLayout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e. the
 * area above UI chrome (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    /**
     * Reused by every strip in draw.
     */
    private Rect scrimBounds;
    private Rect insetsRect;
    private Drawable scrimDrawable;

    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scrimBounds = new Rect();
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.scrimBounds = new Rect();
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttrs) {
        // Reads the same styleable as ScrimInsetsFrameLayout, so one XML attribute serves all the
        // scrim layouts. Only insetForeground is used.
        TypedArray typedArray = context.obtainStyledAttributes( attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttrs, 0);

        if ( typedArray == null ) return;

        scrimDrawable = typedArray.getDrawable( R.styleable.ScrimInsetsFrameLayout_insetForeground );

        typedArray.recycle();

        // Drawing starts off; fitSystemWindows turns it on once insets exist and a drawable is
        // set.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw runs first, so the strips are painted over the children.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if ( insetsRect != null && scrimDrawable != null) {
            // The saved count lets restoreToCount undo the scroll translation whatever happens in
            // between.
            int count = canvas.save();
            canvas.translate( getScrollX(), getScrollY() );

            scrimBounds.set( 0, 0, width, insetsRect.top ); scrimDrawable.setBounds( scrimBounds ); scrimDrawable.draw( canvas );
            scrimBounds.set( 0, height - insetsRect.bottom, width, height ); scrimDrawable.setBounds( scrimBounds ); scrimDrawable.draw( canvas );
            // The left strip spans from insetsRect.top to height minus insetsRect.bottom. For
            // example, height 1920 with top 63, bottom 126 and left 48 gives (0,63,48,1794).
            scrimBounds.set( 0, insetsRect.top, insetsRect.left, height - insetsRect.bottom ); scrimDrawable.setBounds(scrimBounds); scrimDrawable.draw( canvas );
            scrimBounds.set(width - insetsRect.right, insetsRect.top, width, height - insetsRect.bottom); scrimDrawable.setBounds(scrimBounds); scrimDrawable.draw( canvas );

            canvas.restoreToCount( count );
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The copy freezes the insets as they were at this call.
        insetsRect = new Rect( insets );

        setWillNotDraw( scrimDrawable == null );

        // The redraw is posted for the next animation frame rather than done now.
        postInvalidateOnAnimation();

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if ( scrimDrawable != null ) {
            // The drawable can then invalidate this view itself; the link is removed on detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if ( scrimDrawable != null ) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback( InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {

    }

}
