/*
 * Re-exposes style resource ids from R as plain public constants, so other code can refer through
 * one class to the base, night, light and dark themes and to the app styles AppStyle0 through
 * AppStyle11.
 */
package com.weldabex.utillib;

/**
 * Style resources of the themes and of the twelve selectable app styles.
 */
public final class StyleRes {
  public static final int baseTheme = R.style.BaseTheme;
  public static final int baseThemeActionBar = R.style.BaseThemeActionBar;
  /**
   * The night theme has its own action-bar variant, as the base theme does; light and dark have no
   * action-bar variant here.
   */
  public static final int nightTheme = R.style.NightTheme;
  public static final int nightThemeActionBar = R.style.NightThemeActionBar;
  public static final int lightTheme = R.style.LightTheme;
  public static final int darkTheme = R.style.DarkTheme;
  public static final int appStyle0 = R.style.AppStyle0;
  public static final int appStyle1 = R.style.AppStyle1;
  public static final int appStyle2 = R.style.AppStyle2;
  public static final int appStyle3 = R.style.AppStyle3;
  public static final int appStyle4 = R.style.AppStyle4;
  public static final int appStyle5 = R.style.AppStyle5;
  public static final int appStyle6 = R.style.AppStyle6;
  public static final int appStyle7 = R.style.AppStyle7;
  public static final int appStyle8 = R.style.AppStyle8;
  public static final int appStyle9 = R.style.AppStyle9;
  public static final int appStyle10 = R.style.AppStyle10;
  public static final int appStyle11 = R.style.AppStyle11;
}
