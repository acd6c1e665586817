/*
 * Runs AppUtil.init with the process name once the application is created and keeps its result in
 * initResult.
 */
package com.weldabex.utillib;

import android.app.Application;

public class App extends Application {
    int initResult;

    @Override
    public void onCreate() {
        super.onCreate();
        initResult = AppUtil.init(this, getProcessName());
    }
}
