/*
 * Dialog-like screen where the user enters and checks a text-to-speech API key, then saves or
 * removes it in shared preferences. A typed key is checked by listing voices with it, and it is
 * saved only when at least one voice comes back. Each result is shown by switching which layouts
 * are visible. When a key is already stored, the screen opens in its stored state; OK then removes
 * the key, and the screen closes once the user returns from the confirmation message.
 */
package com.weldabex.gcp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.splitcompat.SplitCompat;

import com.weldabex.utillib.AppUtil;
import com.weldabex.utillib.LayoutIds;
import com.weldabex.utillib.LocaleWrapper;
import com.weldabex.utillib.MsgActivity;
import com.weldabex.utillib.StyleIds;
import com.weldabex.utillib.ThemeManager;
import com.weldabex.utillib.ViewIds;

import java.util.List;

public class GCloudApiKeyActivity extends AppCompatActivity {
    /**
     * Set once the key is removed, so that onResume closes the screen when the user comes back
     * from the confirmation message.
     */
    boolean keyRemoved = false;
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context for the app's locale, and SplitCompat lets this activity use code and
        // resources from an installed feature module.
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
        SplitCompat.installActivity(this);
    }

    public void onClickCancel(View v) {
        finish();
    }

    public void onClickKeyInfo(View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://tts-help.example/WaveNet.html") ));
        } catch (Exception e) {
            // Reached when no installed app can handle the view intent.
            MsgActivity.show(this, "Error, could not find a browser to show the web page.");
        }
    }

    public void onClickOk(View v) {
        View removeKeyView = findViewById(ViewIds.removeKeyButton);
        // The remove button is visible only in the stored-key state, so there OK means remove; in
        // any other state OK only closes the screen.
        if (removeKeyView.getVisibility() == View.VISIBLE) {
            SharedPreferences prefs = AppUtil.getPrefs();
            prefs.edit().remove("GOOGLE_TTS_API_KEY").apply();
            MsgActivity.showResource(this, StyleIds.keyRemoved);
            keyRemoved = true;
        } else
            finish();
    }

    public void onClickSaveKey(View v) {
        EditText keyText = findViewById(ViewIds.apiKeyEdit);
        // Final because the callback stores it later, possibly on another thread.
        final String key = keyText.getText().toString();
        View keyEntryLayout = findViewById(ViewIds.keyEntryLayout);
        keyEntryLayout.setVisibility(View.GONE);
        View pbCheckingApi = findViewById(ViewIds.pbCheckingApi);
        pbCheckingApi.setVisibility(View.VISIBLE);
        // The key is accepted only if listing the voices with it succeeds
        VoiceManager.listVoices(key, new VoiceManager.VoiceListCallback() {
            @Override
            public void onVoicesLoaded(final List<Voice> voices, final String errMsg) {
                // The callback's thread is not assumed to be the UI thread, and views may only be
                // changed there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View pbCheckingApi = findViewById(ViewIds.pbCheckingApi);
                        pbCheckingApi.setVisibility(View.GONE);
                        // A null or empty list counts as failure, whatever the error message says,
                        // and the entry form is shown again so the user can retry.
                        if (voices != null && voices.size() > 0) {
                            SharedPreferences prefs = AppUtil.getPrefs();
                            prefs.edit().putString("GOOGLE_TTS_API_KEY", key).apply();
                            TextView msgText = findViewById(ViewIds.msgText);
                            msgText.setText(StyleIds.keySaved);
                            View removeKeyLL = findViewById(ViewIds.removeKeyLayout);
                            removeKeyLL.setVisibility(View.VISIBLE);
                        } else {
                            View keyEntryLayout = findViewById(ViewIds.keyEntryLayout);
                            keyEntryLayout.setVisibility(View.VISIBLE);
                            MsgActivity.show(GCloudApiKeyActivity.this, "Connection problem or invalid key.\n\n" + errMsg);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The style is applied before super.onCreate so that the inflated views pick it up.
        ThemeManager.applyStyle2(this, false);
        super.onCreate(savedInstanceState);
        getWindow().setDimAmount(0.3f);
        setContentView(LayoutIds.apiKey);

        SharedPreferences prefs = AppUtil.getPrefs();
        String key = prefs.getString("GOOGLE_TTS_API_KEY", "");
        // A stored key longer than 20 characters counts as present; an empty or shorter one leaves
        // the entry form showing.
        if (key.length() > 20) {
            View keyEntryLayout = findViewById(ViewIds.keyEntryLayout);
            keyEntryLayout.setVisibility(View.GONE);
            TextView msgText = findViewById(ViewIds.msgText);
            msgText.setText(StyleIds.keyStored);
            View removeKeyLL = findViewById(ViewIds.removeKeyLayout);
            removeKeyLL.setVisibility(View.VISIBLE);
            View removeKeyButton = findViewById(ViewIds.removeKeyButton);
            removeKeyButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        // Runs on return from the removal confirmation, which is what closes the screen after a
        // removal.
        super.onResume();
        if (keyRemoved)
            finish();
    }
}
