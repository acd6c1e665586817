/*
 * Loads the native libraries once per process, choosing the third library by whether the process
 * name ends with ":pdfReader", then passes the Context to native code. The flag is set only after
 * every step succeeds, so a failed attempt is retried on the next call.
 */
package com.weldabex.utillib;

import android.content.Context;

public class CldWrapper {
    private static boolean initialized = false;
    static public boolean initNativeLib2(Context context) {
        if (!initialized) {
            try {
                System.loadLibrary("c++_shared");
                System.loadLibrary("EbookConv");
                if (AppUtil.getProcessName().endsWith(":pdfReader"))
                    System.loadLibrary("Weldabex_pdf");
                else
                    System.loadLibrary("Weldabex_avar");
                cacheContextNative(context);
                initialized = true;
            } catch (Throwable ex) {
                Dialogs.logError("Error in initNativeLib()", ex);
                return false;
            }
        }
        return true;
    }
    public native static void cacheContextNative(Context ctx);
}
