package com.weldabex.utillib.state;

/**
 * The state of the running app; null until the app has made it.
 */
public class AppState {
    /**
     * No method of this class assigns current; get only reads it.
     */
    private static AppState current = null;

    public static AppState get() {
        return current;
    }
}
