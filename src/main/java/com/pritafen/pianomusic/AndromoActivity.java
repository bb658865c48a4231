/*
 * Subclasses supply the layout and answer questions about themselves, and onCreate uses those
 * answers. It sets the layout, then either shows an Up button or hides the action bar, and finally
 * reports that no toolbar colours exist. Up presses end the screen.
 */
package com.pritafen.pianomusic;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the screen's layout, its action bar title and the Up button
 * that leads back to the top screen it belongs to.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * A screen can go up when it is not one of the app's top screens, which its parent class
     * names array lists.
     */
    static class ParentChecker {
        boolean isReachable(Activity activity, String themeName) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            // An empty list means no top screens are known, so the result is false. Otherwise,
            // with names {"MainActivity"}, MainActivity itself gives false and a PlayerActivity
            // gives true.
            return parents.length > 0 && !Arrays.asList(parents).contains(activity.getClass().getSimpleName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is fetched. getActionBar can return null when
        // the screen has none, hence the check.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow appears only when the subclass reports its parent as reachable.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // No palette is taken from artwork, so the screen gets "no swatch".
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** The screen's menu is already inflated; show tells whether it is displayed. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // The base Menu callback still runs, but its result is dropped: show alone decides.
        super.onCreateOptionsMenu(menu);
        return show;
    }

    /** Called when a delayed ad may load; there are no ads (see AdManager). */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up ends this screen instead of starting the parent, so the user returns to whatever
            // screen lies beneath it in the back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** -1 for either colour means none was found. */
    protected abstract void onToolbarSwatchReady(int swatchColor, int bodyTextColor);
}
