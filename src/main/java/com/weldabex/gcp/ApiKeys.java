/*
 * Reads the text-to-speech API key and service base address from the app's shared preferences; an
 * unset key comes back empty and an unset address falls back to the default.
 */
package com.weldabex.gcp;

import android.content.SharedPreferences;

import com.weldabex.utillib.AppUtil;

class ApiKeys {
    static String getApiKey() {
        SharedPreferences prefs = AppUtil.getPrefs();
        return prefs.getString("GOOGLE_TTS_API_KEY", "");
    }

    /**
     * Base address of the text-to-speech service, ending in "/".
     */
    static String getServiceUrl() {
        return AppUtil.getPrefs().getString("GOOGLE_TTS_URL", "https://texttospeech.googleapis.com/v1/");
    }

}
