package im.tower.android;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import im.tower.android.api.TeamApi;
import im.tower.android.api.UserApi;
import im.tower.android.models.MenuItem;
import im.tower.android.models.MenuItemsHelper;
import im.tower.android.models.Team;
import im.tower.android.models.User;
import im.tower.android.util.LOG;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * The app's static helper: settings, login state (user, teams, current team,
 * menus, cookie) kept in the app's SharedPreferences, plus small UI helpers.
 * Its static initialisation must not touch LOG, whose own static field reads isDev().
 */
public final class H {

    /** Bundle flag marking the two-factor auth page (set by ContainerActivity.TwoFactorAuth). */
    public static final String EXTRA_TWO_FACTOR_AUTH = "two_factor_auth";

    private static final String TAG = "H";
    private static final String PREFS_NAME = "tower";

    private static final String KEY_CUSTOM_HOST = "custom_host";
    private static final String KEY_USER = "user";
    private static final String KEY_TEAMS = "teams";
    private static final String KEY_CURRENT_TEAM = "current_team";
    private static final String KEY_MENUS = "menus";
    private static final String KEY_CURRENT_MENU = "current_menu";
    private static final String KEY_COOKIE = "cookie";
    private static final String KEY_TRUST_COMPUTER = "trust_computer";
    private static final String KEY_PUSH_CHANNEL = "push_channel";

    /**
     * Both fields are filled on first use by getGson and getConfig.
     */
    private static Gson sGson;
    private static Properties sConfig;

    private H() {
    }

    // ---- build and config ----

    public static boolean isDev() {
        return BuildConfig.DEBUG;
    }

    /**
     * The raw config for this build as Properties; null when it cannot be read.
     */
    public static Properties getConfig() {
        // sConfig stays null when loading fails, so every later call tries to read the resource
        // again.
        if (sConfig == null) {
            // Debug builds read config_dev and release builds read config_production.
            int id = isDev() ? R.raw.config_dev : R.raw.config_production;
            try {
                InputStream in = TowerApplication.getInstance().getResources().openRawResource(id);
                try {
                    Properties config = new Properties();
                    config.load(in);
                    sConfig = config;
                } finally {
                    // Closed in finally so the stream is released even when load throws.
                    in.close();
                }
            } catch (Exception e) {
                LOG.e(TAG, "cannot read config", e);
            }
        }
        return sConfig;
    }

    /**
     * Scheme and host without a trailing "/": the custom host if one is set, else the config's.
     */
    public static String getHost() {
        // A custom host takes precedence over the config. It is stored already normalised by
        // setCustomHost.
        String host = getLocalStorage().getString(KEY_CUSTOM_HOST, null);
        if (host == null) {
            host = getConfig().getProperty("host");
        }
        return host;
    }

    /**
     * null or "" clears the custom host; a value without a scheme gets "https://".
     */
    public static void setCustomHost(String host) {
        if (TextUtils.isEmpty(host)) {
            getLocalStorageEditor().remove(KEY_CUSTOM_HOST).commit();
            return;
        }
        if (!host.contains("://")) {
            host = "https://" + host;
        }
        // Strips every trailing slash, so getHost() + UPLOAD_PATH and similar never produce "//".
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        getLocalStorageEditor().putString(KEY_CUSTOM_HOST, host).commit();
    }

    public static boolean hasCustomHost() {
        return getLocalStorage().contains(KEY_CUSTOM_HOST);
    }

    public static String getAttachmentHost() {
        return getConfig().getProperty("attachment_host");
    }

    /**
     * Base64 of "client id:client secret", sent after "Basic ".
     */
    public static String getOAuthClientAuthCode() {
        Properties config = getConfig();
        // Example: id "a" and secret "b" give "a:b", which encodes to "YTpi".
        String code = config.getProperty("oauth_client_id") + ":"
                + config.getProperty("oauth_client_secret");
        // NO_WRAP keeps the output on one line. A line break would split the header value.
        return Base64.encodeToString(code.getBytes(), Base64.NO_WRAP);
    }

    public static String getVersion() {
        Context context = TowerApplication.getInstance();
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string rather than null when the package info cannot be found.
            return "";
        }
    }

    public static Gson getGson() {
        if (sGson == null) {
            sGson = new Gson();
        }
        return sGson;
    }

    // ---- logging ----

    public static void l(Object object, String message) {
        // Debug level. The three-argument overload logs at error level with the throwable.
        LOG.d(TAG, message + ": " + object);
    }

    public static void l(Object object, String message, Throwable throwable) {
        LOG.e(TAG, message + ": " + object, throwable);
    }

    // ---- user and teams ----

    public static boolean hasUser() {
        // Checks only that the key exists, not that its JSON parses.
        return getLocalStorage().contains(KEY_USER);
    }

    public static User getUser() {
        return UserApi.fromJson(getLocalStorage().getString(KEY_USER, null));
    }

    public static void saveUser(User user) {
        getLocalStorageEditor().putString(KEY_USER, getGson().toJson(user)).commit();
    }

    /**
     * Logs out: removes the user with the teams, the current team, the menus and the cookie.
     */
    public static void clearUser() {
        // One editor and one commit, so the keys go together. The custom host, the trust flag and
        // the push channel survive logout.
        getLocalStorageEditor()
                .remove(KEY_USER)
                .remove(KEY_TEAMS)
                .remove(KEY_CURRENT_TEAM)
                .remove(KEY_MENUS)
                .remove(KEY_CURRENT_MENU)
                .remove(KEY_COOKIE)
                .commit();
    }

    /**
     * null when no teams are stored.
     */
    public static List<Team> getTeams() {
        String teams = getLocalStorage().getString(KEY_TEAMS, null);
        if (teams == null) {
            return null;
        }
        return TeamApi.listFromJson(teams);
    }

    /**
     * The stored team with this team's guid, which brings its own name, member and avatar; the
     * team itself when no such team is stored.
     */
    public static Team getStoredTeam(Team team) {
        List<Team> teams = getTeams();
        // indexOf matches with Team.equals.
        int index = teams == null ? -1 : teams.indexOf(team);
        return index < 0 ? team : teams.get(index);
    }

    public static void saveTeams(List<Team> teams) {
        getLocalStorageEditor().putString(KEY_TEAMS, getGson().toJson(teams)).commit();
    }

    public static boolean hasCurrentTeam() {
        return getLocalStorage().contains(KEY_CURRENT_TEAM);
    }

    /**
     * null when no team is chosen.
     */
    public static Team getCurrentTeam() {
        String team = getLocalStorage().getString(KEY_CURRENT_TEAM, null);
        if (team == null) {
            return null;
        }
        return TeamApi.fromJson(team);
    }

    public static void setCurrentTeam(Team team) {
        getLocalStorageEditor().putString(KEY_CURRENT_TEAM, getGson().toJson(team)).commit();
    }

    /**
     * Removes the current team and its menus.
     */
    public static void clearCurrentTeam() throws IOException {
        // Keeps the user and the team list; only the team-specific state goes.
        getLocalStorageEditor()
                .remove(KEY_CURRENT_TEAM)
                .remove(KEY_MENUS)
                .remove(KEY_CURRENT_MENU)
                .commit();
    }

    /**
     * The current team member's avatar URL; IOException when there is no current team.
     */
    public static String getUserAvatar() throws IOException {
        Team team = getCurrentTeam();
        if (team == null) {
            throw new IOException("no current team");
        }
        return team.getMemberAvatar();
    }

    // ---- menus ----

    /**
     * null when no menus are cached.
     */
    public static List<MenuItem> getMenus() {
        String menus = getLocalStorage().getString(KEY_MENUS, null);
        if (menus == null) {
            return null;
        }
        return MenuItemsHelper.getMenus(menus);
    }

    public static void saveMenus(List<MenuItem> menus) {
        getLocalStorageEditor().putString(KEY_MENUS, getGson().toJson(menus)).commit();
    }

    /**
     * null when none is saved; the caller then takes the first menu.
     */
    public static MenuItem getCurrentMenu() {
        String menu = getLocalStorage().getString(KEY_CURRENT_MENU, null);
        if (menu == null) {
            return null;
        }
        return MenuItemsHelper.getMenu(menu);
    }

    public static void saveCurrentMenu(MenuItem menu) {
        getLocalStorageEditor().putString(KEY_CURRENT_MENU, getGson().toJson(menu)).commit();
    }

    public static void clearCurrentMenu() {
        getLocalStorageEditor().remove(KEY_CURRENT_MENU).commit();
    }

    // ---- cookies ----

    /**
     * The web view's cookies for the url, else the cookie stored at login; "" when there is none.
     */
    public static String getCookie(String url) {
        // The web view's cookie wins. The cookie stored at login is used only when CookieManager
        // has none for this url.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie == null) {
            // Defaults to "" so getHeader and download never put a null value.
            cookie = getLocalStorage().getString(KEY_COOKIE, "");
        }
        return cookie;
    }

    /**
     * null removes the stored cookie.
     */
    public static void setCookie(String cookie) {
        if (cookie == null) {
            getLocalStorageEditor().remove(KEY_COOKIE).commit();
        } else {
            getLocalStorageEditor().putString(KEY_COOKIE, cookie).commit();
        }
    }

    public static HashMap<String, String> getHeader(String url) {
        HashMap<String, String> headers = new HashMap<String, String>();
        // The Cookie header is always present, though it may be empty.
        headers.put("Cookie", getCookie(url));
        return headers;
    }

    public static void setTrustComputer(boolean trust) {
        getLocalStorageEditor().putBoolean(KEY_TRUST_COMPUTER, trust).commit();
    }

    public static boolean isTrustComputer() {
        // false until setTrustComputer has been called.
        return getLocalStorage().getBoolean(KEY_TRUST_COMPUTER, false);
    }

    // ---- push ----

    /**
     * null when no channel was registered.
     */
    public static String getPushChannelfromJS() {
        return getLocalStorage().getString(KEY_PUSH_CHANNEL, null);
    }

    public static void savePushChannelfromJS(String channel) {
        // A null channel removes the key, as SharedPreferences treats putString(key, null) as
        // remove.
        getLocalStorageEditor().putString(KEY_PUSH_CHANNEL, channel).commit();
    }

    // ---- storage ----

    public static SharedPreferences getLocalStorage() {
        // Every key in this class lives in the one private "tower" file.
        return TowerApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getLocalStorageEditor() {
        // A fresh editor per call. Callers here use commit(), which writes to disk synchronously
        // on the calling thread.
        return getLocalStorage().edit();
    }

    // ---- pages ----

    /**
     * True for the two-factor auth page: no title bar, no swipe, Back closes the activity.
     */
    public static boolean needDisableMenu(Bundle bundle) {
        return isTwoFactorAuth(bundle);
    }

    public static boolean isTwoFactorAuth(Bundle bundle) {
        // false when the flag is absent. The bundle itself must not be null.
        return bundle.getBoolean(EXTRA_TWO_FACTOR_AUTH);
    }

    // ---- UI ----

    public static void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * An endless linear spin around the view's centre, one turn every ms milliseconds.
     */
    public static Animation getRotateAnimation(int ms) {
        // Pivot 0.5 relative to the view itself is its centre.
        RotateAnimation animation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(ms);
        animation.setInterpolator(new LinearInterpolator());
        // Repeats until the caller cancels or clears the animation.
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }

    /**
     * A new builder per call, with memory and disk cache on.
     */
    public static DisplayImageOptions.Builder getImageOptionsBuilder() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true);
    }

    // ---- downloads ----

    /**
     * Saves url into the public Downloads folder with the login cookie; mime may be null.
     */
    public static void download(String url, String name, String mime) {
        download(Uri.parse(url), name, mime);
    }

    public static void download(Uri uri, String name, String mime) {
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // DownloadManager makes its own request, so the login cookie is added explicitly.
        request.addRequestHeader("Cookie", getCookie(uri.toString()));
        request.setTitle(name);
        // name serves as both the notification title and the file name in Downloads.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Without a mime type, DownloadManager keeps whatever the response reports.
        if (mime != null) {
            request.setMimeType(mime);
        }
        DownloadManager manager = (DownloadManager) TowerApplication.getInstance()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned download id is not kept. The download runs in the system service.
        manager.enqueue(request);
    }
}
