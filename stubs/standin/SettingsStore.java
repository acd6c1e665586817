package standin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the app's outside settings store, which no registry serves: only the members that
 * AppUtil and ThemeManager call, keeping the values in a SharedPreferences file of its own.
 */
public class SettingsStore {
    private final SharedPreferences store;

    public SettingsStore(Context context) {
        store = context.getSharedPreferences("settings_store", Context.MODE_PRIVATE);
    }

    public boolean contains(String key) {
        return store.contains(key);
    }

    public int getInt(String key, int defValue) {
        return store.getInt(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return store.getBoolean(key, defValue);
    }

    public void putInt(String key, int value) {
        store.edit().putInt(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        store.edit().putBoolean(key, value).apply();
    }
}
