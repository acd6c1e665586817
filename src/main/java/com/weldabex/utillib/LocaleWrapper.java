package com.weldabex.utillib;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives the context that activities attach, configured for the app's locale.
 */
public class LocaleWrapper {
    public static Context wrap(Context base) {
        // Works on a copy, so the base context's own configuration is left unchanged.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(Locale.getDefault());
        return base.createConfigurationContext(config);
    }
}
