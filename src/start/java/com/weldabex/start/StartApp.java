/*
 * Runs the app once under Robolectric and prints its first screen as text. It starts a local
 * text-to-speech server that accepts one key and commits the server's URL to the app preferences.
 * It then builds the API key activity through its lifecycle and prints the visible view tree. The
 * key comes from the apiKey system property, or is a random UUID when that property is unset.
 */
package com.weldabex.start;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.weldabex.gcp.GCloudApiKeyActivity;
import com.weldabex.utillib.AppUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import standin.TextToSpeechServer;

/**
 * Starts the app in its host, Robolectric: the Application from the manifest, the text-to-speech
 * stand-in with the app's service setting pointed at it, then the launcher screen, and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String key = System.getProperty("apiKey", UUID.randomUUID().toString());
        TextToSpeechServer tts = new TextToSpeechServer(key);
        // commit() writes synchronously, so the URL is already stored when the activity is built
        // on the next line.
        AppUtil.getPrefs().edit().putString("GOOGLE_TTS_URL", tts.url()).commit();
        System.out.println("Text-to-speech stand-in at " + tts.url() + ", accepting the key " + key);
        // setup() runs create, start and resume and then makes the activity visible, so its views
        // exist for printing.
        GCloudApiKeyActivity screen = Robolectric.buildActivity(GCloudApiKeyActivity.class).setup().get();
        System.out.println("Screen " + screen.getClass().getSimpleName() + ":");
        print(screen.getWindow().getDecorView(), "  ");
        tts.stop();
    }

    private static void print(View v, String indent) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Branch order matters. EditText extends TextView, so it is tested first. A clickable
        // TextView, such as a Button, is printed as a button before plain text is considered. An
        // empty non-clickable TextView prints nothing.
        if (v instanceof EditText)
            System.out.println(indent + "[entry field: \"" + ((EditText) v).getText() + "\"]");
        else if (v.isClickable() && v instanceof TextView)
            System.out.println(indent + "[button: " + ((TextView) v).getText() + "]");
        else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(indent + ((TextView) v).getText());
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent);
    }
}
