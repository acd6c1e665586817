package com.weldabex.utillib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * UI theme management for the app.
 */
public class ThemeManager {

  /**
   * Style resources selectable by the user, indexed by the stored app style index.
   */
  private static final int[] styleResIds = {
      StyleRes.appStyle0, StyleRes.appStyle1, StyleRes.appStyle2, StyleRes.appStyle3, StyleRes.appStyle4, StyleRes.appStyle5,
      StyleRes.appStyle6, StyleRes.appStyle7, StyleRes.appStyle8, StyleRes.appStyle9, StyleRes.appStyle10, StyleRes.appStyle11,
  };

  // Current selected application style index and day/night mode.
  private static int styleIndex = -1;
  /**
   * Loaded from the settings store by applyStyleAndLoad.
   */
  private static boolean nightMode = false;

  /**
   * Applies the application style to the given context.
   *
   * @param activity the context being initialized.
   * @param asActionBar determine if the AB style is to be used.
   */
  public static void applyStyle2(Context activity, boolean asActionBar) {
    applyStyleAndLoad(activity, asActionBar, false);
  }

  /**
   * Applies the application style to the given context.
   *
   * @param ctx the context being initialized.
   * @param asActionBar determine if the AB style is to be used.
   * @param parentStyle apply the selected app style even in night mode.
   */
  @SuppressLint("ApplySharedPref")
  public static void applyStyleAndLoad(Context ctx, boolean asActionBar, boolean parentStyle) {
    if (ctx == null)
      return;
    // One-time migration on first use per process: values move only when the store lacks them,
    // then are removed from the old preferences.
    if (styleIndex < 0) {
      // Move style settings from the default shared preferences to the settings store
      SharedPreferences sp = AppUtil.getDefaultPrefs();
      if (!AppUtil.getSettingsStore().contains("APP_STYLE_INDEX") && sp != null && sp.contains("APP_STYLE_INDEX")) {
        styleIndex = sp.getInt("APP_STYLE_INDEX", 5);
        nightMode = sp.getBoolean("APP_STYLE_NIGHT", false);
        AppUtil.getSettingsStore().putInt("APP_STYLE_INDEX", styleIndex);
        AppUtil.getSettingsStore().putBoolean("APP_STYLE_NIGHT", nightMode);
        sp.edit().remove("APP_STYLE_NIGHT").remove("APP_STYLE_INDEX").commit();
      }
    }

    // Reread every call so changes made elsewhere take effect; default style index is 5.
    styleIndex = AppUtil.getSettingsStore().getInt("APP_STYLE_INDEX", 5);
    nightMode = AppUtil.getSettingsStore().getBoolean("APP_STYLE_NIGHT", false);
    // In night mode the night theme replaces the selected style unless parentStyle forces it.
    if (parentStyle || !isNightMode()) {
      ctx.setTheme(asActionBar ? StyleRes.baseThemeActionBar : StyleRes.baseTheme);
      int resId = resolveStyleIndex(ctx, styleIndex);
      ctx.getTheme().applyStyle(resId, true);
    }
    else {
      ctx.setTheme(asActionBar ? StyleRes.nightThemeActionBar : StyleRes.nightTheme);
    }
  }

  /** Retrieve night mode style. */
  public static boolean isNightMode() {
    return nightMode;
  }

  /**
   * Returns the style resource for the requested index, falling back to index 0 when out of range,
   * and stores the index if it changed.
   *
   * @param ctx the context.
   * @param requestedIndex the style index.
   */
  private static int resolveStyleIndex(Context ctx, int requestedIndex) {
    // Out-of-range values such as -1 or 12 fall back to 0 and are saved so later loads agree.
    if (requestedIndex < 0 || requestedIndex >= styleResIds.length)
      requestedIndex = 0;
    if (requestedIndex != styleIndex) {
      styleIndex = requestedIndex;
      AppUtil.getSettingsStore().putInt("APP_STYLE_INDEX", styleIndex);
      AppUtil.getSettingsStore().putBoolean("APP_STYLE_NIGHT", nightMode);
    }
    return styleResIds[styleIndex];
  }
}
