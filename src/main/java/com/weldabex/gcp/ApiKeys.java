package com.weldabex.gcp;

import android.content.SharedPreferences;

import com.weldabex.utillib.AppUtil;

class ApiKeys {
    /**
     * Read on every request, so a key saved or removed in settings applies to the next download;
     * empty when none is stored.
     */
    static String getApiKey() {
        SharedPreferences prefs = AppUtil.getPrefs();
        return prefs.getString("GOOGLE_TTS_API_KEY", "");
    }

}
