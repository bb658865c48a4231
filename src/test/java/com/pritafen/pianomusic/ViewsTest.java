/*
 * Robolectric tests that load the views_example layout into a bare Activity and check that scrims
 * paint only the window-inset strips, that the marquee runs without window focus, and that
 * ColumnGridLayoutManager sets its span count from the list's width. Each test builds a fresh
 * Activity through example() and reads views only after the main looper has been idled. pixel()
 * draws a view offscreen with native graphics, so the asserts see rendered colours. At mdpi one dp
 * is one pixel.
 */
package com.pritafen.pianomusic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library views, in their example layout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1080dp-h600dp-land-mdpi")
public class ViewsTest {

    private Activity example() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getActionBar().hide();
        activity.setContentView(R.layout.views_example);
        // Robolectric's main looper runs posted work, the layout pass included, only when idled,
        // so views have their sizes only after this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private static int pixel(View view, int x, int y) {
        // createBitmap rejects a zero width or height, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The view draws at its own origin, so x and y count from its top-left corner, not the
        // window's.
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void scrimsFillTheInsetStripsOnly() {
        Activity activity = example();
        View frame = activity.findViewById(R.id.scrim_frame);
        View linear = activity.findViewById(R.id.scrim_linear);
        View relative = activity.findViewById(R.id.scrim_relative);
        assertEquals(Color.rgb(0x20, 0x20, 0x20), pixel(frame, 5, 5));
        // Insets are in pixels: 30 on the left, top and right, and 50 at the bottom.
        WindowInsets insets = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(30, 30, 30, 50)).build();
        for (View view : new View[]{frame, linear, relative}) {
            view.dispatchApplyWindowInsets(insets);
        }
        // bottom is the last pixel row, so bottom - 45 lies inside the 50-pixel bottom strip and
        // bottom - 55 lies just above it.
        int bottom = frame.getHeight() - 1;
        assertEquals(Color.RED, pixel(frame, 5, 5));
        assertEquals(Color.RED, pixel(frame, frame.getWidth() / 2, bottom - 45));
        assertEquals(Color.RED, pixel(frame, frame.getWidth() - 10, bottom / 2));
        // x = 40 is 10 pixels past the left strip and bottom - 55 is 5 pixels above the bottom
        // one, so the grey stays.
        assertEquals(Color.rgb(0x20, 0x20, 0x20), pixel(frame, 40, bottom - 55));
        assertEquals(Color.GREEN, pixel(linear, 5, 5));
        // (35, 35) is 5 pixels past both 30-pixel strips, so the layout's grey shows.
        assertEquals(Color.rgb(0x40, 0x40, 0x40), pixel(linear, 35, 35));
        assertEquals(Color.BLUE, pixel(relative, relative.getWidth() - 5, relative.getHeight() - 5));
        assertEquals(Color.rgb(0x60, 0x60, 0x60), pixel(relative, relative.getWidth() / 2, 40));
    }

    @Test
    public void theMarqueeRunsWithoutFocus() {
        Activity activity = example();
        TextView marquee = (TextView) activity.findViewById(R.id.marquee);
        marquee.onWindowFocusChanged(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(marquee.isFocused());
        // mMarquee is private to TextView and is created when a marquee starts, so it is read by
        // reflection.
        Object running = ReflectionHelpers.getField(marquee, "mMarquee");
        assertNotNull(running);
        // A non-null object alone does not show that the marquee is still moving; isRunning does.
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(running, "isRunning"));
    }

    @Test
    public void theSpanCountFollowsTheListsWidthInLandscape() {
        Activity activity = example();
        // The manager is given 3, but the asserts below expect 4 at this landscape width, so the
        // count comes from the list and not from this argument.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.setLayoutManager(manager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4, manager.getSpanCount());
        // Detached and attached again, the list counts from the same default.
        ViewGroup parent = (ViewGroup) recycler.getParent();
        parent.removeView(recycler);
        parent.addView(recycler);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4, manager.getSpanCount());

        // Robolectric applies new qualifiers to activities built afterwards, so the list is
        // rebuilt through example().
        RuntimeEnvironment.setQualifiers("port");
        activity = example();
        manager = new ColumnGridLayoutManager(activity, 3);
        ((RecyclerView) activity.findViewById(R.id.recycler)).setLayoutManager(manager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, manager.getSpanCount());
    }
}
