/*
 * Stand-in for the SVProgressHUD library, which no registry here serves: only the members the app
 * calls, handing the work on to the platform's ProgressDialog and Toast.
 */
package com.bigkoo.svprogresshud;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

public class SVProgressHUD {

    private final Context context;
    private ProgressDialog dialog;

    public SVProgressHUD(Context context) {
        this.context = context;
    }

    /**
     * Shows a spinner with the text until dismissImmediately() or dismiss() takes it away.
     */
    public void showWithStatus(String text) {
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setMessage(text);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Shows the text briefly; it goes away by itself.
     */
    public void showInfoWithStatus(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * This does the same as dismiss() here, whereas in the library dismiss() animates the HUD away
     * and only dismissImmediately() removes it at once.
     */
    public void dismissImmediately() {
        dismiss();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
