package com.weldabex.utillib;

/**
 * Resource IDs used by the library code.
 */
public final class StyleIds {
  /**
   * Fixed values that must match the generated string resource IDs.
   */
  public static final int keyStored = 2131624019;
  public static final int keyRemoved = 2131624023;
  public static final int keySaved = 2131624024;
}
