/*
 * Holds process-wide state filled in by init: the Application, the process name, two
 * SharedPreferences and a lazily created SettingsStore. It also offers helpers for
 * writable-directory checks, activity liveness and install time. init must run before getPrefs,
 * getDefaultPrefs, getInstallTime or getSettingsStore, since they read the static fields it sets.
 * init then loads native code through CldWrapper, which reads the process name stored just before.
 * getAppContext2 uses a system context obtained by reflection when no Application has been stored.
 */
package com.weldabex.utillib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.Pattern;

import standin.SettingsStore;

public class AppUtil {

    // Returns true if a temporary file can be created in the given directory

    public static boolean isWritableDir(File dir) {
        try {
            if (!dir.isDirectory()) return false;
            // The probe writes a real temporary file and deletes it at once. A path that is not a
            // directory, or a failed write, yields false.
            File testFile = File.createTempFile("test", "tmp", dir);
            testFile.delete();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isWritableDir(String path) {
        return isWritableDir(new File(path));
    }

    public static void exitApp() {
        // Terminates the process with status 0, without any activity lifecycle callbacks.
        System.exit(0);
    }

    private static Application app = null;
    private static String processName = null;
    public static Application getApplication() { return app; }

    private static Context createSystemContext() {
        Context systemContext = null;
        try {
            // Reflection first calls ActivityThread.systemMain and then getSystemContext on the
            // result. Any failure is logged and null is returned.
            final Class<?> activityThreadClass =
                    Class.forName("android.app.ActivityThread");
            final Method method = activityThreadClass.getMethod("systemMain");
            final Object activityThread = method.invoke(null);
            final Method getSystemContext = activityThreadClass.getMethod(
                    "getSystemContext");
            systemContext = (Context) getSystemContext.invoke(
                    activityThread);
        } catch (Exception ex) {
            Dialogs.logError("Exception in getAppContext()" + ex);
            ex.printStackTrace();
        }
        return systemContext;
    }

    public static Context getAppContext2() {
        // The stored Application wins. Otherwise the system context is used, and a
        // RuntimeException is thrown if that is null too.
        if (getApplication() != null)
            return getApplication().getApplicationContext();
        Context context = createSystemContext();
        if (context == null)
            throw new RuntimeException("App is null in AndyUtil.getAppContext");
        return context.getApplicationContext();
    }

    public static SettingsStore getSettingsStore() {
        // Created from app on the first call and reused for every later call.
        if (settingsStore == null)
            settingsStore = new SettingsStore(app);
        return settingsStore;
    }

    private static SettingsStore settingsStore = null;
    private static SharedPreferences prefs = null;
    private static SharedPreferences defaultPrefs = null;
    public static SharedPreferences getDefaultPrefs() { return defaultPrefs; }
    private static final Pattern htmlPat = Pattern.compile("(<\\w+((\\s+\\w+(\\s*=\\s*(?:\".*?\"|'.*?'|[^'\">\\s]+))?)+\\s*|\\s*)>.*</\\w+>)|(<\\w+((\\s+\\w+(\\s*=\\s*(?:\".*?\"|'.*?'|[^'\">\\s]+))?)+\\s*|\\s*)/>)|(&[a-zA-Z][a-zA-Z0-9]+;)", Pattern.DOTALL);
    public static long getInstallTime() {
        PackageManager pm = app.getPackageManager();
        long installTime = 0;
        try {
            // firstInstallTime is in milliseconds since the epoch. Any Exception or Error during
            // the lookup leaves the result at 0.
            PackageInfo packageInfo = pm.getPackageInfo(app.getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
            return packageInfo.firstInstallTime;
        } catch (Exception e) {
        } catch (Error e) {
        }
        return installTime;
    }

    public static SharedPreferences getPrefs() { return prefs; }

    public static String getProcessName() { return processName; }

    public static boolean isActivityAlive(Activity act) {
        if (act == null) return false;
        if (act.isFinishing() || act.getWindow() == null) return false;
        if (act.isDestroyed()) return false;
        return true;
    }

    public static int init(Application application, String pName) {
        app = application;
        // The process name must be stored before the native load below, because CldWrapper chooses
        // its library from it.
        processName = pName;
        // "AppPrefs" is a private preferences file separate from the default preferences read on
        // the next line.
        prefs = application.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(application);
        long installTime = getInstallTime();
        int retv = 1;
        // init returns 1 when the native libraries load, or were already loaded, and 0 when that
        // step fails.
        if (!CldWrapper.initNativeLib2(application)) {
            retv = 0;
        }
        return retv;
    }

    private static final ArrayList<String> appPkgNameList = new ArrayList<>();
    private static final Pattern numSuffixPat = Pattern.compile("(\\D*)(\\d*)");
}
