/*
 * Drives the app under Robolectric and asserts nothing. start picks the screen from system
 * properties, builds it and lets it settle through Host, optionally taps a list row and follows
 * any activity the tap starts; record then draws the window, or a showing dialog, into a PNG and
 * writes its visible texts. views instead builds a plain activity around the views example layout
 * and appends layout facts to its text file.
 */
package com.pritafen.pianomusic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): launches a screen as a device's launcher would, plays the host's
 * part, lets the screen settle and leaves target/&lt;screen&gt;.png and target/&lt;screen&gt;.txt
 * (the visible texts). -Dstart.screen=audioplayer opens the audio player screen; -Dstart.tap=N
 * then taps row N, and the screen or dialog it opens is recorded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Any name other than views or audioplayer falls back to the podcast screen, the package's
        // launcher activity.
        String screen = System.getProperty("start.screen", "podcast");
        if (screen.equals("views")) {
            views();
            return;
        }
        Intent intent;
        if (screen.equals("audioplayer")) {
            intent = new Intent(RuntimeEnvironment.getApplication(), Audioplayer_1577418881_20f8ca3f01_3a2e998446.class);
        } else {
            screen = "podcast";
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        }
        // The class comes from the intent's component, so the activity is built with the very
        // intent a launcher would send; setup brings it to a resumed, visible state.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        host.settle();
        String tap = System.getProperty("start.tap", "");
        // Only an all-digit value taps; an empty or other value records the screen as it opened.
        if (tap.matches("\\d+")) {
            ListView list = (ListView) activity.findViewById(R.id.recycler);
            // getChildAt counts only visible children, so row N is child N minus the first visible
            // position: row 5 with row 2 shown first is child 3.
            list.getChildAt(Integer.parseInt(tap) - list.getFirstVisiblePosition()).performClick();
            host.settle();
            // A tap that started an activity is followed by building that activity; a tap that
            // opened a dialog leaves the activity as it is, and record finds the dialog.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                activity = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
                host.settle();
            }
        }
        record(activity, new File("target", screen));
    }

    /**
     * The library views' example on a landscape screen 1080 wide: insets of 30 (top, sides) and
     * 50 (bottom) go to each scrim layout, and ColumnGridLayoutManager (default 3) lays out the
     * 1600 wide list.
     */
    private void views() throws Exception {
        // Qualifiers are set before the activity is built, so it starts in landscape at 1080 by
        // 600 dp.
        RuntimeEnvironment.setQualifiers("w1080dp-h600dp-land-mdpi");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getActionBar().hide();
        activity.setContentView(R.layout.views_example);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        ((RecyclerView) activity.findViewById(R.id.recycler)).setLayoutManager(manager);
        // Idling the main looper for a second runs layout and posted work before the insets are
        // sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        WindowInsets insets = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(30, 30, 30, 50)).build();
        for (int id : new int[]{R.id.scrim_frame, R.id.scrim_linear, R.id.scrim_relative}) {
            activity.findViewById(id).dispatchApplyWindowInsets(insets);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView marquee = (TextView) activity.findViewById(R.id.marquee);
        record(activity, new File("target", "views"));
        // The writer appends, so these lines follow the texts record just wrote to the same file.
        try (PrintWriter out = new PrintWriter(new FileWriter("target/views.txt", true))) {
            out.println("ColumnGridLayoutManager span count: " + manager.getSpanCount());
            // Comparing the text's measured width with the view's width shows whether the marquee
            // text overflows its view.
            out.println("Marquee focused: " + marquee.isFocused() + ", selected: " + marquee.isSelected()
                    + ", text width: " + Math.round(marquee.getPaint().measureText(marquee.getText().toString()))
                    + " of " + marquee.getWidth());
        }
    }

    static void record(Activity activity, File name) throws Exception {
        View window = activity.getWindow().getDecorView();
        // The latest dialog replaces the activity window in the picture only while it is still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            window = dialog.getWindow().getDecorView();
        }
        // The bitmap takes the chosen decor view's laid-out size, and draw renders its whole view
        // tree into it.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(name + ".png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(name + ".txt", "UTF-8")) {
            out.println("Screen: " + activity.getTitle());
            texts(activity.getWindow().getDecorView(), out);
            // The activity's texts always come first; a dialog's follow under "Dialog:" only when
            // it was the view drawn.
            if (window != activity.getWindow().getDecorView()) {
                out.println("Dialog:");
                texts(window, out);
            }
            if (ShadowToast.getLatestToast() != null) {
                out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
        System.out.println("Recorded " + name + ".png and " + name + ".txt");
    }

    private static void texts(View view, PrintWriter out) {
        // A hidden view, or one under a hidden ancestor, is skipped with its whole subtree, so
        // only texts a user could see are listed.
        if (!view.isShown()) {
            return;
        }
        // Buttons and other TextView subclasses are listed too, depth first in child order; empty
        // texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
