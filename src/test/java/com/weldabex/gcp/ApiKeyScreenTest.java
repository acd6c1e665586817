/*
 * Drives the API key activity under Robolectric against a local text-to-speech server that accepts
 * only KEY. Each test gets a fresh server whose URL is committed to the app preferences before any
 * activity is built, and the server is stopped afterwards. Saving a key hides the form and checks
 * the key against the server, then either stores the key or reports the error through MsgActivity.
 * A stored key can be removed, the info button opens a page and cancel finishes the screen.
 */
package com.weldabex.gcp;

import static com.weldabex.utillib.Host.click;
import static com.weldabex.utillib.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.weldabex.utillib.AppUtil;
import com.weldabex.utillib.MsgActivity;
import com.weldabex.utillib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.TextToSpeechServer;

@RunWith(RobolectricTestRunner.class)
public class ApiKeyScreenTest {
    /**
     * The only key the server started in startServer accepts; any other key draws an HTTP 400
     * reply, as the wrong-key test shows.
     */
    static final String KEY = "AIzaTestKeyForTheStandInService0123456789";
    private TextToSpeechServer server;
    private SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        server = new TextToSpeechServer(KEY);
        prefs = AppUtil.getPrefs();
        // commit() rather than apply(), so the URL is written before the activity is built in the
        // test.
        prefs.edit().putString("GOOGLE_TTS_URL", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Enters the key and presses Save. The entry form must hide at once, then waitFor blocks until
     * the progress bar is gone, which marks the end of the check against the server.
     */
    private GCloudApiKeyActivity saveKey(String key) throws InterruptedException {
        GCloudApiKeyActivity a = Robolectric.buildActivity(GCloudApiKeyActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.apiKeyEdit)).setText(key);
        click(a, "Save");
        assertEquals(View.GONE, a.findViewById(R.id.keyEntryLayout).getVisibility());
        waitFor(() -> a.findViewById(R.id.pbCheckingApi).getVisibility() == View.GONE);
        return a;
    }

    /**
     * Messages reach the user as a started MsgActivity carrying the text in the msg extra.
     * getNextStartedActivity also removes that intent from Robolectric's queue, so each message
     * can be read only once.
     */
    private static String shownMessage(GCloudApiKeyActivity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MsgActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("msg");
    }

    @Test
    public void goodKeyIsCheckedAndStored() throws Exception {
        GCloudApiKeyActivity a = saveKey(KEY);
        // A key that passes the check is stored under GOOGLE_TTS_API_KEY, the saved message is
        // shown and the remove-key layout appears.
        assertEquals(KEY, prefs.getString("GOOGLE_TTS_API_KEY", null));
        assertEquals(a.getString(R.string.key_saved), ((TextView) a.findViewById(R.id.msgText)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.removeKeyLayout).getVisibility());
        // OK then finishes the screen and leaves the stored key in place.
        click(a, "OK");
        assertTrue(a.isFinishing());
        assertEquals(KEY, prefs.getString("GOOGLE_TTS_API_KEY", null));
    }

    @Test
    public void wrongKeyOrNoServerBringsTheFormBack() throws Exception {
        GCloudApiKeyActivity a = saveKey("AIzaWrongKey0000000000000000000000000000");
        assertEquals(View.VISIBLE, a.findViewById(R.id.keyEntryLayout).getVisibility());
        // A rejected key reports the HTTP status after a fixed prefix, brings the form back and
        // stores nothing.
        assertTrue(shownMessage(a).startsWith("Connection problem or invalid key.\n\nError: 400"));
        assertFalse(prefs.contains("GOOGLE_TTS_API_KEY"));

        // With the server stopped, the connection itself fails; this takes the same path, with the
        // connection error text in the message.
        server.stop();
        a = saveKey(KEY);
        assertEquals(View.VISIBLE, a.findViewById(R.id.keyEntryLayout).getVisibility());
        assertTrue(shownMessage(a).startsWith("Connection problem or invalid key.\n\nError: Failed to connect"));
        assertFalse(prefs.contains("GOOGLE_TTS_API_KEY"));
    }

    @Test
    public void storedKeyIsRemovedWithOk() {
        // A key already stored makes the screen open on the remove-key view instead of the entry
        // form.
        prefs.edit().putString("GOOGLE_TTS_API_KEY", KEY).commit();
        ActivityController<GCloudApiKeyActivity> c = Robolectric.buildActivity(GCloudApiKeyActivity.class).setup();
        GCloudApiKeyActivity a = c.get();
        assertEquals(View.GONE, a.findViewById(R.id.keyEntryLayout).getVisibility());
        assertEquals(a.getString(R.string.key_stored), ((TextView) a.findViewById(R.id.msgText)).getText().toString());
        assertTrue(a.findViewById(R.id.removeKeyButton).isShown());
        // Here OK removes the key and shows the removed message, but the screen does not finish
        // yet.
        click(a, "OK");
        assertFalse(prefs.contains("GOOGLE_TTS_API_KEY"));
        assertEquals(a.getString(R.string.key_removed), shownMessage(a));
        assertFalse(a.isFinishing());
        // Only a pause followed by a resume makes the screen finish.
        c.pause().resume();
        assertTrue(a.isFinishing());
    }

    @Test
    public void cancelAndKeyInfo() {
        GCloudApiKeyActivity a = Robolectric.buildActivity(GCloudApiKeyActivity.class).setup().get();
        // Key info starts an ACTION_VIEW intent for a help page.
        click(a, "Key info");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://tts-help.example/WaveNet.html", view.getDataString());
        // checkActivities(true) makes startActivity throw when no activity matches the intent, so
        // the second press takes the no-browser error path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(a, "Key info");
        assertEquals("Error, could not find a browser to show the web page.", shownMessage(a));
        // Cancel finishes the screen.
        click(a, "Cancel");
        assertTrue(a.isFinishing());
    }
}
