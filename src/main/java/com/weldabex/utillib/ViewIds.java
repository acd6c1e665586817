/*
 * Copies the view ids of the API key screen from R into public constants: the key field, the entry
 * and remove-key layouts, the message text, the progress bar and the remove button.
 */
package com.weldabex.utillib;

/**
 * View ids of the API key screen.
 */
public final class ViewIds {
  public static final int apiKeyEdit = R.id.apiKeyEdit;
  public static final int keyEntryLayout = R.id.keyEntryLayout;
  public static final int msgText = R.id.msgText;
  public static final int pbCheckingApi = R.id.pbCheckingApi;
  public static final int removeKeyButton = R.id.removeKeyButton;
  public static final int removeKeyLayout = R.id.removeKeyLayout;
}
