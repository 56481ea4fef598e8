/*
 * Static int and boolean getters read through H.getLocalStorage(), and each setter or removal
 * takes an editor from H.getLocalStorageEditor(), makes one change and commits it at once.
 */
package im.tower.android.util;

import im.tower.android.H;

/**
 * The app's static prefs wrapper over H.getLocalStorage().
 */
public class LocalStorage {

    public static int getInt(String key, int defValue) {
        return H.getLocalStorage().getInt(key, defValue);
    }

    public static void commitInt(String key, int value) {
        // The commit's return value is dropped, so a failed write goes unreported.
        H.getLocalStorageEditor().putInt(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return H.getLocalStorage().getBoolean(key, defValue);
    }

    public static void commitBoolean(String key, boolean value) {
        H.getLocalStorageEditor().putBoolean(key, value).commit();
    }

    public static void commitRemove(String key) {
        H.getLocalStorageEditor().remove(key).commit();
    }
}
