package com.weldabex.utillib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.play.core.splitcompat.SplitCompat;

// Runs the pending task shortly after resuming, or finishes right away if there is none.
public class EmptyTranslucentActivity extends Activity {
    /**
     * Static, so it is shared by all instances; onPause clears it, so a task runs at most across
     * one resume.
     */
    private static Runnable pendingRunnable = null;

    /**
     * Starts the screen, which runs the task 200 ms after it resumes.
     */
    public static void start(Context ctx, Runnable task) {
        pendingRunnable = task;
        ctx.startActivity(new Intent(ctx, EmptyTranslucentActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    protected void  attachBaseContext(Context newBase){
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
        SplitCompat.installActivity(this);
    }
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.emptyTranslucent);
    }
    @Override
    protected void onPause() {
        super.onPause();
        pendingRunnable = null;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The 200 ms delay lets the resumed window settle before the task runs.
        if (pendingRunnable != null)
            new Handler().postDelayed(pendingRunnable, 200);
        else
            finish();
    }
}
