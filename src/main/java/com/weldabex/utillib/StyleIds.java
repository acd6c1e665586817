package com.weldabex.utillib;

/**
 * Resource IDs used by the library code.
 */
public final class StyleIds {
  /**
   * Fixed values that must match the generated style resource IDs.
   */
  public static final int styleDefault = 2131624019;
  public static final int styleDialog = 2131624023;
  public static final int styleNoActionBar = 2131624024;
}
