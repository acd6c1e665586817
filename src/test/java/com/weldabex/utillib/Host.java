package com.weldabex.utillib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Test helpers: what a user does on a screen, and waiting for work of other threads. */
public class Host {
    /** Runs the main looper until the condition holds, for some 30 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Counted, as the clock stands still under Robolectric.
        for (int i = 0; ; i++) {
            // The looper runs before each check, so work posted to the main thread can meet the
            // condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // 3000 tries with 10 ms sleeps give the 30 s limit, which ends in an AssertionError.
            assertTrue("timed out", i < 3000);
            Thread.sleep(10);
        }
    }

    /** Clicks the shown control with that text. */
    public static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches are views whose text contains the string, ignoring case, so only a shown view
        // with exactly this text is clicked. The first such view wins.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found)
            if (v.isShown() && ((TextView) v).getText().toString().equals(text)) {
                v.performClick();
                return;
            }
        throw new AssertionError("no control " + text);
    }

    /** Sets a private static field, to start a part of the app afresh. */
    public static void setStatic(Class<?> cls, String name, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field f = cls.getDeclaredField(name);
        // Needed for a private field. With null as the target, only a static field can be set.
        f.setAccessible(true);
        f.set(null, value);
    }
}
