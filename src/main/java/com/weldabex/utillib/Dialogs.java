/*
 * Shows a non-cancelable alert with one OK button for an Activity, moving to the main thread when
 * called from another thread. Depending on exitLevel, pressing OK also finishes the activity or
 * exits the app. logError writes concatenated messages to the Android error log under a tag that
 * setTag can change.
 */
package com.weldabex.utillib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Dialogs {

    private static String tag = "Weldabex";

    /**
     * Resolves the string only while the activity is alive. Both showMessage variants pass
     * exitLevel 0, so OK just closes the alert.
     */
    public static void showMessage(final Activity activity, int messageResId) {
        if (AppUtil.isActivityAlive(activity)) {
            String msg = activity.getResources().getString(messageResId);
            Dialogs.showMessageOnMainThread(activity, msg, 0);
        }
    }
    public static void showMessage(final Activity activity, String msg) {
        if (AppUtil.isActivityAlive(activity))
            Dialogs.showMessageOnMainThread(activity, msg, 0);
    }

    public static void showMessageOnMainThread(final Activity activity, final String msg, final int exitLevel) {
        if (activity == null) {
            return;
        }
        // Comparing loopers tells whether the caller is on the main thread; any other thread posts
        // the same showAlert call to the main Looper.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            showAlert(activity, msg, exitLevel);
        } else {
            // Use Handler if not triggered from the UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showAlert(activity, msg, exitLevel);
                }
            });
        }
    }

    private static void showAlert(final Activity activity, String msg, final int exitLevel) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so the back button does not close the alert; only OK does.
        builder.setMessage(msg).setCancelable(false);
        if (activity != null) {
            // exitLevel picks the OK action: 0 or below just closes the alert, 1 finishes the
            // activity, and 2 or more also exits the app a second later.
            builder.setNeutralButton("OK", exitLevel <= 0? null : new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        activity.finish();
                    } catch (Exception e) {}
                    if (exitLevel > 1) {
                        // After a second, clear the speech start time and exit the app
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AppUtil.getPrefs().edit().remove("SpeechStartTime").commit();
                                AppUtil.exitApp();
                            }
                        }, 1000);
                        if (AppUtil.isActivityAlive(activity))
                            activity.finish();
                    }
                }
            });
            try {
                // The alive check repeats inside the posted Runnable because the activity may be
                // destroyed before it runs; failures while showing are ignored.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (AppUtil.isActivityAlive(activity)) {
                                builder.create().show();
                            }
                        } catch (Exception e) { }
                    }
                });
            } catch (Exception ignore) {
            }
        } else {
            try {
                builder.setNeutralButton("OK", null);
                if (AppUtil.isActivityAlive(activity)) {
                    builder.create().show();
                }
            } catch (Exception e) {
                logError("Lt.alert() called on non-activity and non-UI thread!");
                e.printStackTrace();
            }
        }
    }

    public static void debug(Object... msg) {
    }

    /**
     * Arguments are appended with no separator, for example logError("code ", 3) logs "code 3".
     */
    public static void logError(Object... msg) {
        StringBuilder sb = new StringBuilder();
        for (Object m : msg)
            sb.append(m);
        Log.e(tag, sb.toString());
    }

    /**
     * The tag is static, so the change applies to every later logError call.
     */
    public static void setTag(String t) {
        tag = t;
    }
}
