/*
 * Wraps android.util.Log so that every message is written under the single tag "tower", with the
 * caller's tag as a prefix. Debug-level output is dropped unless debug is set. The public flags
 * are constants that can be read elsewhere to switch per-area logging.
 */
package im.tower.android.util;

import android.util.Log;

import im.tower.android.H;

public class LOG {
    private static final String TAG = "tower";

    public static final boolean enable_debug_tool = false;
    public static final boolean debug_PushManager = false;
    public static final boolean debug_TowerScheme = false;
    public static final boolean debug_PageFragment = false;
    public static final boolean debug_Simditor = false;
    public static final boolean debug_Widget = false;
    public static final boolean debug_PagerAdapter = false;
    public static final boolean debug_TowerWebView = false;
    public static final boolean debug_DateTimePicker = false;
    public static final boolean debug_AutoLoadMenuFragment = false;
    public static final boolean debug_JsInterface = false;
    public static final boolean debug_TowerWebViewCache = false;
    public static final boolean debug_MenuIconBuilder = false;
    public static final boolean debug_FragmentCache = false;
    public static final boolean debug_WebViewEventManager = false;

    /**
     * Read once when the class loads, so anything H.isDev() returns later does not affect d.
     */
    private static final boolean debug = H.isDev();

    public static void d(String tag, String info) {
        if ( debug ) {
            Log.d(TAG, tag + " " + info);
        }
    }

    /**
     * The error and info calls ignore the debug setting and always log.
     */
    public static void e(String tag, String info) {
        Log.e(TAG, tag + " " + info);
    }

    public static void e(String tag, String string, Throwable e) {
        Log.e(TAG, tag + " " + string, e);
    }

    public static void i(String tag, String string, Throwable e) {
        Log.i(TAG, tag + " " + string, e);
    }
}
