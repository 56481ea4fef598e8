/*
 * Turns a deep-link URI into an Intent for ContainerActivity or LoginMobileActivity, and reads
 * such an intent back into a Bundle. getIntentfromScheme joins the URI host and path segments into
 * one list and picks a branch by its length. The chosen intent carries a menu_id, and sometimes a
 * path and title_res. For team links it may also write the link's guid into the Team returned by
 * H.getCurrentTeam. Every intent it returns is tagged with a TowerScheme extra and the clear-top
 * and single-top flags. getBundlefromIntent reads path, title and title_res back out, and builds a
 * Bundle only when a path extra exists.
 */
package im.tower.android.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import im.tower.android.H;
import im.tower.android.R;
import im.tower.android.activities.ContainerActivity;
import im.tower.android.activities.LoginMobileActivity;
import im.tower.android.models.Team;

import java.util.ArrayList;
import java.util.List;

public class TowerScheme {

    public static final String TAG = "TowerScheme";
    public static final String SIGNIN = "signin";
    public static final String SIGNOUT = "sign_out";
    public static final String LAUNCHPAD = "launchpad";
    public static final String PROGRESS = "progress";
    public static final String SETTINGS = "settings";

    public static final String FEEDBACK = "feedback";
    public static final String ME = "me";
    public static final String PROJECT = "projects";
    public static final String CALENDAR = "calendars";
    public static final String NOTIFICATION = "notifications";

    public static final String SEARCH = "search";

    public static final String TODO = "todos";
    public static final String TODOLIST = "todolists";
    public static final String MESSAGE = "messages";
    public static final String DOCUMENT = "documents";
    public static final String UPLOAD = "uploads";
    public static final String WEEK = "weeks";

    /**
     * Marker searched for in the whole URI string. The keyword is everything after it up to the
     * end, so a URI ending in search?keyword=a%20b yields the decoded keyword "a b".
     */
    private static final String KEYWORD = "search?keyword=";


    /**
     * Parse the towerapp scheme and stuff to a new intent
     *
     * @param intent the intent get startup activity
     * @return new intent for new activity, or null if the scheme is not recognized
     * <p/>
     * The host and the path segments are read as one list:
     * one entry: an action or a menu, e.g. signin, sign_out, launchpad, settings, feedback
     * two entries: a page and its id, e.g. todos/guid
     * three entries: a team guid followed by a menu, e.g. x/teamguid/me
     */

    public static Intent getIntentfromScheme(Context context, Intent intent) {
        Intent new_intent = null;
        Uri current_uri = intent.getData();
        if (current_uri != null) {
            List<String> paths = current_uri.getPathSegments();

            String host = current_uri.getHost();
            if (host == null)
                return null;

            ArrayList<String> schemes = new ArrayList<String>();
            schemes.add(host);
            schemes.addAll(paths);
            int scheme_size = schemes.size();
            switch (scheme_size) {
                case 3:
                    // team guid followed by a menu
                    String guid = schemes.get(1);
                    String page = schemes.get(2);
                    if (page.equals(PROGRESS) || page.equals(ME) || page.equals(PROJECT) || page.equals(CALENDAR) || page.equals(NOTIFICATION)) {
                        // The plural URI names notifications and calendars become the singular
                        // menu ids; progress, me and projects pass through unchanged.
                        if (page.equals(NOTIFICATION))
                            page = "notification";
                        else if (page.equals(CALENDAR))
                            page = "calendar";

                        new_intent = new Intent(context, ContainerActivity.class);
                        new_intent.putExtra("menu_id", page);
                        // The guid is applied only when a current team exists and its guid
                        // differs. The Team object is changed in place before being handed to
                        // H.getStoredTeam. With no current team, the link's guid is ignored.
                        Team team = H.getCurrentTeam();
                        if (team != null && !team.getGuid().equals(guid)) {
                            team.setGuid(guid);
                            H.setCurrentTeam(H.getStoredTeam(team));
                        }
                    } else if (page.equals(FEEDBACK)) {
                        new_intent = new Intent(context, ContainerActivity.class);

                        // Feedback opens under the local_settings menu and carries feedback as its
                        // path, plus the feedback title resource.
                        new_intent.putExtra("menu_id", "local_settings");
                        new_intent.putExtra("path", page);
                        new_intent.putExtra("title_res", R.string.title_feedback);
                        Team team = H.getCurrentTeam();
                        if (team != null && !team.getGuid().equals(guid)) {
                            team.setGuid(guid);
                            H.setCurrentTeam(H.getStoredTeam(team));
                        }
                    } else if (page.startsWith(SEARCH)) {
                        new_intent = new Intent(context, ContainerActivity.class);
                        new_intent.putExtra("menu_id", "search");
                        String scheme_uri = current_uri.toString();
                        // Without the marker the intent still opens the search menu, just with no
                        // extra_data.
                        if (scheme_uri.contains(KEYWORD)) {
                            int key_index = scheme_uri.indexOf(KEYWORD);
                            String keyword = Uri.decode(scheme_uri.substring(key_index + KEYWORD.length(), scheme_uri.length()));
                            new_intent.putExtra("extra_data", keyword);
                        }
                        Team team = H.getCurrentTeam();
                        if (team != null && !team.getGuid().equals(guid)) {
                            team.setGuid(guid);
                            H.setCurrentTeam(H.getStoredTeam(team));
                        }
                    }
                    break;
                case 2:
                    // page followed by its id
                    String sub_page = schemes.get(0);
                    String guid2 = schemes.get(1);
                    // url_path is built before any renaming, so it keeps the URI spelling, e.g.
                    // notifications/abc, even when the menu id becomes notification.
                    String url_path = sub_page + "/" + guid2;
                    // Content types all open under the progress menu with the path. Any other
                    // first entry becomes the menu id itself, so the two-entry form always
                    // produces an intent.
                    if (sub_page.equals(TODO) || sub_page.equals(TODOLIST) || sub_page.equals(MESSAGE)
                            || sub_page.equals(DOCUMENT) || sub_page.equals(UPLOAD) || sub_page.equals(WEEK)) {
                        new_intent = new Intent(context, ContainerActivity.class);
                        new_intent.putExtra("menu_id", "progress");
                        new_intent.putExtra("path", url_path);
                    } else {
                        if (sub_page.equals(NOTIFICATION))
                            sub_page = "notification";
                        else if (sub_page.equals(CALENDAR))
                            sub_page = "calendar";
                        new_intent = new Intent(context, ContainerActivity.class);
                        new_intent.putExtra("menu_id", sub_page);
                        new_intent.putExtra("path", url_path);
                    }
                    break;
                case 1:
                    // /signin
                    String action = schemes.get(0);
                    if (action.equals(SIGNIN)) {
                        // sign in
                        if (H.hasUser() && H.hasCurrentTeam()) {
                            new_intent = new Intent(context, ContainerActivity.class);
                        } else {
                            new_intent = new Intent(context, LoginMobileActivity.class);
                        }
                    } else if (action.equals(SIGNOUT)) {
                        // sign out
                        if (H.hasUser()) {
                            // Sign-out ends on LoginMobileActivity whether or not H.hasUser was
                            // true.
                            H.clearUser();
                        }
                        new_intent = new Intent(context, LoginMobileActivity.class);
                    } else if (action.equals(LAUNCHPAD)) {
                        // launchpad
                        new_intent = new Intent(context, LoginMobileActivity.class);
                        // Launchpad reuses the login activity, with the boolean switch_team extra
                        // set.
                        new_intent.putExtra("switch_team", true);
                    } else if (action.equals(SETTINGS)) {
                        // setting
                        new_intent = new Intent(context, ContainerActivity.class);
                        new_intent.putExtra("menu_id", "local_settings");
                    } else if (action.equals(FEEDBACK)) {
                        // feedback
                        new_intent = new Intent(context, ContainerActivity.class);
                        new_intent.putExtra("menu_id", "local_settings");
                        new_intent.putExtra("path", action);
                        new_intent.putExtra("title_res", R.string.title_feedback);
                    } else {
                        // just stuff to main
                        if (action.equals(NOTIFICATION))
                            action = "notification";
                        else if (action.equals(CALENDAR))
                            action = "calendar";
                        new_intent = new Intent(context, ContainerActivity.class);
                        new_intent.putExtra("menu_id", action);
                    }
                    break;

                // Four or more entries end here and leave the result null; zero cannot occur
                // because the host is always added.
                case 0:
                default:
                    break;
            }
        }

        // set some status for new intent
        if (new_intent != null) {
            new_intent.putExtra("TowerScheme", true);
            // Combined with SINGLE_TOP, CLEAR_TOP lets an existing instance of the target activity
            // in the task receive the intent instead of a new copy being stacked.
            new_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        return new_intent;
    }

    /**
     * Returns null when the intent has no path extra. When it does, title may be null and
     * title_res falls back to -1 if absent.
     */
    public static Bundle getBundlefromIntent(Intent intent) {
        Bundle bundle = null;
        String path = intent.getStringExtra("path");
        if (path != null) {
            bundle = new Bundle();
            bundle.putString("path", path);
            bundle.putString("title", intent.getStringExtra("title"));
            bundle.putInt("title_res", intent.getIntExtra("title_res", -1));
        }
        return bundle;
    }

}
