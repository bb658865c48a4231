/*
 * Makes Robolectric's activity shadow handle managed dialogs as Android does: showing an existing
 * dialog again first runs onPrepareDialog on it, and removing a dialog also dismisses it.
 */
package com.pritafen.pianomusic;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device's managed dialogs, as Android runs them: Robolectric's ShadowActivity prepares a
 * dialog only when it creates it, and removes one without dismissing it.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            // onPrepareDialog is protected on Activity, so it is reached by reflection on the real
            // activity. A dialog not yet created is left to super, which creates and prepares it.
            ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        // Looked up before super.removeDialog, because after removal the id no longer finds the
        // dialog to dismiss.
        Dialog dialog = getDialogById(id);
        super.removeDialog(id);
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
