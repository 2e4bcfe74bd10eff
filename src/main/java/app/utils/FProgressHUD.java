/*
 * Builds a dialog that can't be cancelled, holding a label above a horizontal progress bar. It is
 * set up through chained setters and then shown. With autoDismiss on, which is the default,
 * setProgress closes the dialog once the progress reaches the bar's maximum, so callers that drive
 * progress to the end need not dismiss it themselves.
 */
package app.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A small progress dialog: a label over a determinate progress bar. */
public class FProgressHUD {

    public enum Style { PIE_DETERMINATE }

    private final Dialog dialog;
    private final ProgressBar progressBar;
    private final TextView label;
    private boolean autoDismiss = true;

    private FProgressHUD(Context context) {
        dialog = new Dialog(context);
        // Not cancellable, so Back or a tap outside does not close it; only dismiss or reaching
        // the maximum does.
        dialog.setCancelable(false);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        label = new TextView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(label);
        layout.addView(progressBar);
        dialog.setContentView(layout);
    }

    public static FProgressHUD create(Context context) {
        return new FProgressHUD(context);
    }

    /** The one style, a determinate progress, is the bar's own. */
    public FProgressHUD setStyle(Style style) {
        return this;
    }

    public FProgressHUD setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }

    public FProgressHUD setLabel(String text) {
        label.setText(text);
        return this;
    }

    public FProgressHUD setMaxProgress(int max) {
        progressBar.setMax(max);
        return this;
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        // With a max of 100, setProgress(100) or more dismisses; with a max of 0, any progress of
        // 0 or more dismisses at once.
        if (autoDismiss && progress >= progressBar.getMax()) {
            dismiss();
        }
    }

    public FProgressHUD show() {
        dialog.show();
        return this;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        // Checking first makes a second call, or a call before show, do nothing.
        if (isShowing()) {
            dialog.dismiss();
        }
    }
}
