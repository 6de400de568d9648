/*
 * Builds and shows an alert-styled confirmation dialog. Its Yes button runs the caller's listener.
 * Its No button runs a caller-supplied listener or, when none is given, just dismisses the dialog.
 */
package com.solvodex.nightlight.mode.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Static helpers that show a yes/no alert dialog. Both title and message are string resource ids.
 */
public class DialogHelper {
    /**
     * Passes a null cancel listener, so No falls back to plain dismissal.
     */
    public static void showConfirmDialog(Context context, int title, final int message, final DialogInterface.OnClickListener listener) {
        showConfirmDialog(context, title, message, listener, null);
    }

    public static void showConfirmDialog(Context context, int title, final int message, final DialogInterface.OnClickListener listener, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder dialog;
        // A null cancel listener selects the branch below, which wires No to a built-in dismiss
        // handler instead.
        if (cancelListener != null) {
            dialog = new AlertDialog.Builder(context)
                            .setTitle(context.getString(title))
                            .setMessage(context.getString(message))
                            .setPositiveButton(android.R.string.yes, listener)
                            .setNegativeButton(android.R.string.no, cancelListener);
        } else {
            dialog = new AlertDialog.Builder(context)
                            .setTitle(context.getString(title))
                            .setMessage(context.getString(message))
                            .setPositiveButton(android.R.string.yes, listener)
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
        }
        // The icon is set on whichever builder was chosen, and the dialog is shown at once;
        // nothing is returned, so callers cannot keep a handle to dismiss it themselves.
        dialog.setIcon(android.R.drawable.ic_dialog_alert).show();
    }
}
