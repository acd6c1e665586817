/*
 * Wraps AsyncTask so a Callback's work runs on a worker thread while an optional ProgressDialog is
 * managed around it. Builder.show() links the task and the callback both ways. When a dialog is
 * wanted and the context is an Activity, show() prepares a Runnable that builds the dialog and
 * either runs it at once (cancelable tasks) or posts it through a Handler. The Runnable and the
 * finishing callbacks share the handler, pending-runnable and dialog fields. Whichever of
 * onPostExecute or onCancelled runs removes any pending post, dismisses a shown dialog and hands
 * the result to onResult once.
 */
package com.weldabex.utillib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

// Runs the callback's compute() in the background, optionally showing a progress dialog,
// and passes the result to the callback's onResult().
public class BackgroundTask<ResultType> extends AsyncTask<Void, Void, ResultType> {
    /**
     * Used only to name the worker thread in doInBackground.
     */
    private String taskName;
    /**
     * Set only after the Runnable has actually shown the dialog. It stays null when no dialog was
     * wanted, the activity was no longer alive, or the task ended first.
     */
    private ProgressDialog progressDialog = null;
    private Callback<ResultType> callback = null;
    /**
     * The pending dialog builder. The Runnable nulls it when it runs, and onPostExecute and
     * onCancelled null it after removing it, so null means nothing is pending.
     */
    private Runnable showDialogRunnable = null;
    /**
     * Created only for the delayed, non-cancelable path, on the thread that calls show(), so that
     * thread needs a Looper.
     */
    private Handler handler = null;
    /**
     * Every setter returns the builder so calls chain. The dialog Runnable reads these fields when
     * it runs, so changes made after show() but before a delayed run still reach the dialog.
     */
    public static class Builder<ResultType> {
        private String title = null, message = null;
        private boolean cancelable = false; // Appears to kill task when back button is pressed
        private boolean showDialog = false;
        /**
         * Values above zero switch the dialog to a horizontal bar with this maximum; zero or below
         * keeps the default spinner style.
         */
        private int progressMax = 0;
        private String taskName = "BgTask";
        private String positiveLabel = null, negativeLabel = null, neutralLabel = null;
        public Builder<ResultType> setMessage(String message) {
            this.message = message;
            return this;
        }
        public Builder<ResultType> setTitle(String title) {
            this.title = title;
            return this;
        }
        public Builder<ResultType> setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }
        public Builder<ResultType> setProgressMax(int prgMax) {
            this.progressMax = prgMax;
            return this;
        }
        public Builder<ResultType> setTaskName(String taskName) {
            this.taskName = taskName;
            return this;
        }
        public Builder<ResultType> setShowDialog(boolean showDialog) {
            this.showDialog = showDialog;
            return this;
        }
        public Builder<ResultType> setPositiveLabel(String label) {
            this.positiveLabel = label;
            return this;
        }
        public Builder<ResultType> setNegativeLabel(String label) {
            this.negativeLabel = label;
            return this;
        }
        public Builder<ResultType> setNeutralLabel(String label) {
            this.neutralLabel = label;
            return this;
        }

        // Creates the task; the progress dialog is shown at once when cancelable, otherwise after a one second delay.
        public BackgroundTask<ResultType> show(Context context, final Callback<ResultType> callbackPane) {
            Activity activity = null;
            // The Activity is captured before the context may be replaced by the application
            // context below.
            if (context instanceof Activity)
                activity = (Activity) context;
            if (!showDialog)
                context = context.getApplicationContext();
            // A dialog needs an Activity, so any other context turns the dialog off whatever
            // setShowDialog was given.
            if (activity == null)
                showDialog = false;

            final BackgroundTask<ResultType> task = new BackgroundTask<ResultType>(taskName, context);
            // The back link lets Callback.onCancel2 reach the task through getTask(); with a null
            // callback neither link is made.
            if (callbackPane != null) {
                task.callback = callbackPane;
                callbackPane.task = task;
            }
            if (showDialog) {
                final Activity alive = activity;
                task.showDialogRunnable = new Runnable() {
                    public void run() {
                        // The Runnable first removes its own pending post and clears the field, so
                        // the finishing methods find nothing left to remove.
                        if (task.handler != null && task.showDialogRunnable != null)
                            task.handler.removeCallbacks(task.showDialogRunnable);
                        task.showDialogRunnable = null;
                        // The activity is checked here and again right before show(), because the
                        // Runnable may run a second after show() returned.
                        if (AppUtil.isActivityAlive(alive)) {
                            final ProgressDialog pd = new ProgressDialog(alive);
                            pd.setTitle(title == null? "" : title);
                            pd.setMessage(message != null? message : "");
                            pd.setCancelable(cancelable);
                            // A back press cancels the dialog and calls onCancel2, which by
                            // default cancels the task without interrupting compute(), so the task
                            // then ends through onCancelled.
                            if (cancelable) {
                                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        callbackPane.onCancel2(dialog);
                                    }
                                });
                            }
                            if (progressMax > 0) {
                                pd.setIndeterminate(false);
                                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                // Max and progress are applied once the dialog is shown; for
                                // example, setProgressMax(100) gives a bar from 0 to 100 starting
                                // at 0.
                                pd.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialog) {
                                        pd.setMax(progressMax);
                                        pd.setProgress(0);
                                        pd.setSecondaryProgress(0);
                                    }
                                });
                            }
                            // Each non-null label adds one button, and all of them forward to
                            // onButtonClick with which set to BUTTON_POSITIVE, BUTTON_NEGATIVE or
                            // BUTTON_NEUTRAL. The default onButtonClick does nothing.
                            if (positiveLabel != null) {
                                pd.setButton(DialogInterface.BUTTON_POSITIVE, positiveLabel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        callbackPane.onButtonClick(dialog, which);
                                    }
                                });
                            }
                            if (negativeLabel != null) {
                                pd.setButton(DialogInterface.BUTTON_NEGATIVE, negativeLabel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        callbackPane.onButtonClick(dialog, which);
                                    }
                                });
                            }
                            if (neutralLabel != null) {
                                pd.setButton(DialogInterface.BUTTON_NEUTRAL, neutralLabel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        callbackPane.onButtonClick(dialog, which);
                                    }
                                });
                            }
                            if (AppUtil.isActivityAlive(alive)) {
                                pd.show();
                                // Stored only after show() succeeds, so the finishing methods
                                // dismiss only a dialog that was displayed.
                                task.progressDialog = pd;
                                // Touches outside never dismiss the dialog, even when the back
                                // button may cancel it.
                                task.progressDialog.setCanceledOnTouchOutside(false);
                            }
                        }
                    }
                };
                // Non-cancelable tasks wait one second, so short tasks finish before any dialog
                // appears; onPostExecute or onCancelled removes the pending post.
                if (cancelable)
                    task.showDialogRunnable.run();
                else {
                    task.handler = new Handler();
                    task.handler.postDelayed(task.showDialogRunnable, 1000);
                }
            }
            // The task is returned unstarted; compute() runs only once the caller executes it.
            return task;
        }
    }

    /**
     * create and createCancelable both end here, passing cancelable false and progress max 0
     * respectively. No factory sets button labels.
     */
    public static BackgroundTask<Object> createWithProgress(String taskName, final Context context, final boolean showProgress,
                                                            final String aTitle, final String aMessage, int prgMax, final Callback<Object> callbackPane, boolean cancelable) {
        Builder<Object> builder = new Builder<Object>();
        builder.setTaskName(taskName);
        builder.setShowDialog(showProgress);
        builder.setTitle(aTitle);
        builder.setMessage(aMessage);
        builder.setProgressMax(prgMax);
        builder.setCancelable(cancelable);
        return builder.show(context, callbackPane);
    }
    public static BackgroundTask<Object> create(String taskName, final Context context, final boolean showProgress,
                                                final String aTitle, final String aMessage, final Callback<Object> callbackPane) {
        return BackgroundTask.createCancelable(taskName, context, showProgress, aTitle, aMessage, callbackPane, false);
    }
    public static BackgroundTask<Object> createCancelable(String taskName, final Context context, final boolean showProgress,
                                                         final String aTitle, final String aMessage, final Callback<Object> callbackPane, boolean cancelable) {
        return BackgroundTask.createWithProgress(taskName, context, showProgress, aTitle, aMessage, 0, callbackPane, cancelable);
    }

    /**
     * The context is not kept, so the task holds none.
     */
    private BackgroundTask(String taskName, Context context) {
        this.taskName = taskName;
    }
    @Override
    protected void onPreExecute() {
    }
    @Override
    protected ResultType doInBackground(Void... params) {
        // With the default task name the worker thread is called BgTask_BgTask.
        Thread.currentThread().setName("BgTask_" + taskName);
        ResultType result = callback.compute();
        if (Looper.myLooper() != null) {
            new Handler(Looper.myLooper()).post(new Runnable() {
                public void run() {
                    // Do nothing...
                }
            });
        }
        return result;
    }
    @Override
    protected void onPostExecute(final ResultType result) {
        if (handler != null && showDialogRunnable != null) {
            handler.removeCallbacks(showDialogRunnable);
            showDialogRunnable = null;
        }
        // An exception from dismiss is printed and ignored, and the reference is still cleared
        // below.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        progressDialog = null;

        // Clearing the callback after the call means onResult runs once for this task; onCancelled
        // follows the same rule.
        if (callback != null) {
            callback.onResult(result);
            callback = null;
        }
    }

    @Override
    protected void onCancelled(final ResultType result) {
        super.onCancelled();
        // A task cancelled within the first second drops its delayed dialog too.
        if (handler != null && showDialogRunnable != null) {
            handler.removeCallbacks(showDialogRunnable);
            showDialogRunnable = null;
        }
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) { }
        }
        // A cancelled task still hands its result to onResult, the same way as a normal finish.
        if (callback != null) {
            callback.onResult(result);
            callback = null;
        }
        progressDialog = null;
    }

    /**
     * Subclasses supply compute(), which runs in doInBackground, and onResult(), which runs from
     * onPostExecute or onCancelled. Builder.show() fills in the task field.
     */
    public static abstract class Callback<ResultType> {
        BackgroundTask task = null;
        /**
         * Returns null until this callback has been passed to show(), and onCancel2 depends on
         * that link.
         */
        public BackgroundTask getTask() { return this.task; }
        public void onCancel2(DialogInterface dialog) {
            // cancel(false) lets compute() run to its end; AsyncTask then calls onCancelled
            // instead of onPostExecute.
            getTask().cancel(false);
        }
        public void onButtonClick(DialogInterface dialog, int which) { }
        public abstract ResultType compute();
        public abstract void onResult(ResultType result);
    }
}
