package com.weldabex.utillib;

/**
 * Resource IDs used by the library code.
 */
public final class LayoutIds {
  /**
   * Fixed resource ID values; they must match the IDs generated for the layouts.
   */
  public static final int emptyTranslucent = 2131427356;
  public static final int apiKey = 2131427357;
  public static final int simpleBrowser = 2131427359;
  public static final int msgDialog = 2131427367;
}
