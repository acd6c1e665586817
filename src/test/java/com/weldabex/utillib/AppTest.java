/*
 * Checks application start-up, theme selection and file helpers under Robolectric. The App built
 * from the manifest must have initialized AppUtil and must open its launcher activity on the key
 * form. ThemeManager must turn the stored style index and night flag into theme attributes.
 * FileCollector, isWritableDir and FileTypes are checked on a temporary folder and a few
 * extensions. The settings store is cleared after each test so the next test starts without it.
 */
package com.weldabex.utillib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void forgetSettingsStore() throws Exception {
        // Static fields can carry over into the next test, so the settings store reference is
        // reset.
        Host.setStatic(AppUtil.class, "settingsStore", null);
    }

    @Test
    public void appStartsOnTheKeyForm() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // init must have returned 1, and the context AppUtil hands out must be this Application.
        assertEquals(1, app.initResult);
        assertSame(app, AppUtil.getAppContext2());
        assertNotNull(AppUtil.getPrefs());
        assertNotNull(AppUtil.getDefaultPrefs());
        // The launcher activity is looked up from the manifest's launch intent rather than named,
        // and it must show the key form.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertTrue(screen.findViewById(R.id.keyEntryLayout).isShown());
        assertTrue(screen.findViewById(R.id.apiKeyEdit).isShown());
        // isActivityAlive is true while the activity runs and false after finish() or for null.
        assertTrue(AppUtil.isActivityAlive(screen));
        screen.finish();
        assertFalse(AppUtil.isActivityAlive(screen));
        assertFalse(AppUtil.isActivityAlive(null));
    }

    /**
     * Applies the stored style to a fresh themed context over the application and returns the
     * resolved value of attr. resolveAttribute must succeed, so attr has to be defined by the
     * applied theme.
     */
    private static int applied(int attr, boolean asActionBar) {
        ContextThemeWrapper ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), 0);
        ThemeManager.applyStyle2(ctx, asActionBar);
        TypedValue v = new TypedValue();
        assertTrue(ctx.getTheme().resolveAttribute(attr, v, true));
        return v.data;
    }

    @Test
    public void themeStyleRules() throws Exception {
        // Setting styleIndex to -1 forgets the cached index, so the stored setting is read again.
        // With nothing stored, a default primary color results and no index is written.
        Host.setStatic(ThemeManager.class, "styleIndex", -1);
        assertEquals(0xFF2196F3, applied(R.attr.colorPrimary, false));
        assertFalse(AppUtil.getSettingsStore().contains("APP_STYLE_INDEX"));

        Host.setStatic(ThemeManager.class, "styleIndex", -1);
        // An index found in the default preferences is moved into the settings store and removed
        // from the defaults.
        AppUtil.getDefaultPrefs().edit().putInt("APP_STYLE_INDEX", 3).commit();
        assertEquals(0xFF673AB7, applied(R.attr.colorPrimary, false));
        assertEquals(3, AppUtil.getSettingsStore().getInt("APP_STYLE_INDEX", -1));
        assertFalse(AppUtil.getDefaultPrefs().contains("APP_STYLE_INDEX"));

        // 12 is past the last style index, 11, so it is replaced by 0 both in the theme and in the
        // store.
        AppUtil.getSettingsStore().putInt("APP_STYLE_INDEX", 12);
        assertEquals(0xFFF44336, applied(R.attr.colorPrimary, false));
        assertEquals(0, AppUtil.getSettingsStore().getInt("APP_STYLE_INDEX", -1));
        // Without the night flag the theme is light, and the plain form has no action bar.
        assertTrue(applied(R.attr.isLightTheme, false) != 0);
        assertEquals(0, applied(R.attr.windowActionBar, false));

        // The night flag gives a dark theme, reported by isNightMode, and the action-bar form sets
        // windowActionBar.
        AppUtil.getSettingsStore().putBoolean("APP_STYLE_NIGHT", true);
        assertEquals(0, applied(R.attr.isLightTheme, false));
        assertTrue(ThemeManager.isNightMode());
        assertTrue(applied(R.attr.windowActionBar, true) != 0);
        AppUtil.getSettingsStore().putBoolean("APP_STYLE_NIGHT", false);
        assertTrue(applied(R.attr.isLightTheme, true) != 0);
    }

    @Test
    public void filesAndTypes() throws Exception {
        File root = tmp.getRoot();
        // Three files at three depths. listFilesRecursive returns only the files, not the folders,
        // and returns nothing when given a plain file.
        File a = new File(root, "a"), c = new File(a, "c");
        assertTrue(c.mkdirs());
        File[] files = {new File(a, "b.txt"), new File(c, "d.epub"), new File(root, "e.pdf")};
        for (File f : files)
            assertTrue(f.createNewFile());
        assertEquals(new HashSet<>(Arrays.asList(files)), new HashSet<>(FileCollector.listFilesRecursive(root)));
        assertEquals(3, FileCollector.listFilesRecursive(root).size());
        assertEquals(0, FileCollector.listFilesRecursive(files[0]).size());

        // isWritableDir accepts a path or a File and is false for a plain file or a missing
        // folder.
        assertTrue(AppUtil.isWritableDir(root.getPath()));
        assertFalse(AppUtil.isWritableDir(files[0]));
        assertFalse(AppUtil.isWritableDir(new File(root, "none")));

        // getMimeType ignores case and a leading dot and knows the compound extension fb2.zip. An
        // unknown extension such as htm falls back to application/x-binary.
        assertEquals("application/pdf", FileTypes.getMimeType("PDF"));
        assertEquals("application/epub+zip", FileTypes.getMimeType(".epub"));
        assertEquals("application/x-mobipocket-ebook", FileTypes.getMimeType("mobi"));
        assertEquals("application/x-zip-compressed-fb2", FileTypes.getMimeType("fb2.zip"));
        assertEquals("application/x-binary", FileTypes.getMimeType("htm"));
    }
}
