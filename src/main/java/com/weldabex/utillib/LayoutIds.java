package com.weldabex.utillib;

/**
 * Resource IDs used by the library code.
 */
public final class LayoutIds {
  /**
   * Fixed resource ID values; they must match the IDs generated for the layouts.
   */
  public static final int layoutDialog = 2131427356;
  public static final int layoutList = 2131427357;
  public static final int layoutItem = 2131427359;
  public static final int layoutPreferences = 2131427367;
}
