/*
 * Tests Dialogs, BackgroundTask, EmptyTranslucentActivity and SimpleBrowserActivity under
 * Robolectric, where the main looper's clock only moves when the test idles it. Delays such as the
 * task dialog's one second are stepped with idle(ms), while results from real worker threads are
 * awaited with Host.waitFor. The shared log collects thread names, results and button clicks from
 * the callback, so each test asserts on the order of those events.
 */
package com.weldabex.utillib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Synchronized because worker threads add to it while the test thread reads it.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Application app = RuntimeEnvironment.getApplication();

    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs due main-looper tasks while moving its clock ms forward; idle(0) runs only what is due
     * now.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * compute blocks on the latch, so a test can hold the worker while it checks the dialog; it
     * then logs its thread name and returns 42, and onResult notes whether it ran on the main
     * looper.
     */
    private BackgroundTask.Callback<Object> callback(CountDownLatch computing) {
        return new BackgroundTask.Callback<Object>() {
            public Object compute() {
                try {
                    computing.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                log.add(Thread.currentThread().getName());
                return 42;
            }
            public void onResult(Object result) {
                log.add("result " + result + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
            }
            public void onButtonClick(DialogInterface dialog, int which) {
                log.add("button " + which);
            }
        };
    }

    @Test
    public void dialogsShowOnTheMainThread() throws Exception {
        Activity a = activity();
        Thread t = new Thread(() -> Dialogs.showMessage(a, "From a thread"));
        t.start();
        t.join();
        // showMessage posts to the main looper, so no dialog exists until the looper runs.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idle(0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("From a thread", shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertFalse(d.isShowing());
        // The neutral button closes the dialog without finishing the activity.
        assertFalse(a.isFinishing());

        // With the 1 passed here, the same button also finishes the activity.
        Dialogs.showMessageOnMainThread(a, "Bye", 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertTrue(a.isFinishing());

        Dialogs.setTag("TestTag");
        // logError joins its arguments with no separator: a, 1 and 'b' give a1b.
        Dialogs.logError("a", 1, 'b');
        // The tag is set by a static call, so it is reset before the assertion can fail.
        Dialogs.setTag("Weldabex");
        assertEquals("a1b", ShadowLog.getLogsForTag("TestTag").get(0).msg);
    }

    @Test
    public void taskComputesInTheBackgroundAndReturnsOnTheMainThread() throws Exception {
        // A zero latch lets compute run at once; the worker thread is named BgTask_ plus the task
        // name.
        BackgroundTask.create("calc", activity(), false, null, null, callback(new CountDownLatch(0))).execute();
        Host.waitFor(() -> log.size() == 2);
        assertEquals(Arrays.asList("BgTask_calc", "result 42 on main"), log);
    }

    @Test
    public void taskDialogShowsAfterASecondWithItsButtons() throws Exception {
        CountDownLatch computing = new CountDownLatch(1);
        // The builder sets no name, which gives the thread name BgTask_BgTask.
        new BackgroundTask.Builder<Object>().setShowDialog(true).setTitle("Working").setProgressMax(10)
                .setPositiveLabel("Skip").show(activity(), callback(computing)).execute();
        // The dialog is delayed by exactly one second on the looper clock: none after 999 ms,
        // shown at 1000.
        idle(999);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idle(1);
        ProgressDialog pd = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(10, pd.getMax());
        assertFalse(pd.isIndeterminate());
        // The click is logged while compute still waits on the latch, so the button entry comes
        // first in the log.
        pd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        computing.countDown();
        Host.waitFor(() -> log.size() == 3);
        assertEquals(Arrays.asList("button " + DialogInterface.BUTTON_POSITIVE, "BgTask_BgTask", "result 42 on main"), log);
    }

    @Test
    public void cancelingTheDialogStillGivesTheResult() throws Exception {
        CountDownLatch computing = new CountDownLatch(1);
        BackgroundTask<Object> task = BackgroundTask.createCancelable("c", activity(), true, "T", "M", callback(computing), true);
        task.execute();
        ProgressDialog pd = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(pd.isShowing());
        // Canceling the dialog cancels the task, yet onResult still gets 42 on the main thread.
        pd.cancel();
        computing.countDown();
        Host.waitFor(() -> log.size() == 2);
        assertTrue(task.isCancelled());
        assertEquals("result 42 on main", log.get(1));
    }

    @Test
    public void aTaskCanceledWithinTheSecondShowsNoDialog() throws Exception {
        BackgroundTask<Object> task = BackgroundTask.create("c", activity(), true, "T", "M", callback(new CountDownLatch(0)));
        task.execute();
        // Canceled before the one-second delay passes, the task never shows its dialog, even after
        // 1000 ms more.
        task.cancel(false);
        Host.waitFor(() -> log.stream().anyMatch(s -> s.startsWith("result")));
        idle(1000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void translucentScreenRunsItsTaskOrCloses() {
        // start keeps the Runnable for the launched activity, which runs it 200 ms after resuming:
        // not at 199, once at 200.
        EmptyTranslucentActivity.start(app, () -> log.add("task"));
        ActivityController<EmptyTranslucentActivity> c =
                Robolectric.buildActivity(EmptyTranslucentActivity.class, shadowOf(app).getNextStartedActivity()).create().start().resume();
        idle(199);
        assertTrue(log.isEmpty());
        idle(1);
        assertEquals(Arrays.asList("task"), log);
        c.pause();
        // An instance not launched through start, with no task to run, finishes during setup.
        assertTrue(Robolectric.buildActivity(EmptyTranslucentActivity.class).setup().get().isFinishing());
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.webView);
    }

    private SimpleBrowserActivity browser(Intent extras) {
        return Robolectric.buildActivity(SimpleBrowserActivity.class,
                extras.setClass(app, SimpleBrowserActivity.class)).setup().get();
    }

    @Test
    public void browserLoadsTheUrlAndFollowsItsLinks() {
        SimpleBrowserActivity a = browser(new Intent().putExtra("url", "https://example.com/login")
                .putExtra("finishUrl", "https://example.com/done"));
        WebView w = web(a);
        assertEquals("https://example.com/login", shadowOf(w).getLastLoadedUrl());
        WebViewClient client = shadowOf(w).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(w, "https://example.com/next"));
        client.shouldOverrideUrlLoading(w, "https://play.google.com/store/apps/details?id=com.some.app");
        assertEquals("market://details?id=com.some.app", shadowOf(a).getNextStartedActivity().getDataString());
        // A link whose query carries a percent-encoded Play URL is decoded and redirected the same
        // way; the trailing ref parameter is dropped, and true stops the WebView loading it.
        assertTrue(client.shouldOverrideUrlLoading(w,
                "https://ads.example/r?to=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dcom.other%26ref%3Dx"));
        assertEquals("market://details?id=com.other", shadowOf(a).getNextStartedActivity().getDataString());
        assertFalse(a.isFinishing());
        // A URL that starts with finishUrl, query included, sets RESULT_OK and finishes the
        // activity.
        client.shouldOverrideUrlLoading(w, "https://example.com/done?code=1");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());

        a = browser(new Intent());
        w = web(a);
        // A crashed renderer is reported as handled and closes the screen, even with no url extra.
        assertTrue(shadowOf(w).getWebViewClient().onRenderProcessGone(w, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        assertTrue(a.isFinishing());
    }

    @Test
    public void browserExpiresTheNamedCookies() {
        String url = "https://www.example.com/account";
        CookieManager cm = CookieManager.getInstance();
        for (String cookie : new String[] {"sid=1", "theme=dark", "lang=en"})
            cm.setCookie(url, cookie);
        // clearCookie lists cookies split by ';'; a bare name and a name=value entry each remove
        // that cookie and leave the others.
        SimpleBrowserActivity a = browser(new Intent().putExtra("clearCookie", "sid;lang=en"));
        // Cookies are expired when a page finishes loading, and the activity finishes after that.
        shadowOf(web(a)).getWebViewClient().onPageFinished(web(a), url);
        String left = cm.getCookie(url);
        assertTrue(left.contains("theme=dark"));
        assertFalse(left.contains("sid=1") || left.contains("lang=en"));
        assertTrue(a.isFinishing());

        // The value * clears every cookie of the page.
        a = browser(new Intent().putExtra("clearCookie", "*"));
        shadowOf(web(a)).getWebViewClient().onPageFinished(web(a), url);
        assertFalse(cm.getCookie(url).contains("theme=dark"));
    }
}
