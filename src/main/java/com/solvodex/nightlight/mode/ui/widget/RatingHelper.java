/*
 * Counts app launches in preferences and periodically asks the user to rate the app, moving to a
 * sparser schedule once they have tapped OK. maybeShowRating is the entry point and hands its
 * editor to the dialog, so the OK handler can record that choice.
 */
package com.solvodex.nightlight.mode.ui.widget;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.app.prefs.util.PrefsHelper;
import com.solvodex.nightlight.mode.R;

public class RatingHelper {
    public static void maybeShowRating(final Context context) {
        final SharedPreferences rates = PrefsHelper.getPreferences(context);
        boolean clickOK = rates.getBoolean("clickOK", false);
        final SharedPreferences.Editor editor = rates.edit();
        // The incremented count goes through the same editor as the other writes and is persisted
        // by the apply at the end.
        long launchCount = rates.getLong("launchCount", 0) + 1;
        editor.putLong("launchCount", launchCount);
        if (clickOK) {
            // After OK, the prompt appears on launches 2, 19, 36 and so on; before it, on launches
            // 2, 9, 16 and so on.
            if (launchCount % 17 == 2) {
                showRatingDialog(context, editor);
                editor.putLong("lastTimeShow", System.currentTimeMillis());
            }
        } else {
            if (launchCount % 7 == 2) {
                showRatingDialog(context, editor);
                editor.putLong("lastTimeShow", System.currentTimeMillis());
            }
        }
        editor.apply();
    }

    private static void showRatingDialog(final Context context, final SharedPreferences.Editor editor) {
        final String title = context.getString(R.string.app_name);
        final String message = "Đánh giá ứng dụng " + title + " để ủng hộ chúng tôi tiếp tục phát triển.!";
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // Not cancelable, so only the two buttons close it.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solvodex.nightlight.mode")));
                } catch (ActivityNotFoundException e) {
                    // No app store is installed to open.
                    e.printStackTrace();
                }
                // clickOK is set even if no store app could open the link, and commit writes it
                // synchronously.
                editor.putBoolean("clickOK", true);
                editor.commit();
                dialog.cancel();
            }
        });
        builder.setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Declining leaves clickOK false, so the seven-launch cadence continues.
                dialog.cancel();
            }
        });
        builder.create().show();
    }
}
