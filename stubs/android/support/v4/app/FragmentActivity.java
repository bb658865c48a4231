package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's FragmentActivity: the two calls the app makes, handed on to
 * the framework's Activity.
 */
public class FragmentActivity extends Activity {
    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Returns the custom object itself, where the support library wraps it with its fragment
        // state.
        return onRetainCustomNonConfigurationInstance();
    }
}
