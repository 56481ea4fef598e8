/*
 * Parses one toolbar description from JSON into an id plus a list of menus, then lets a menu with
 * a matching name be merged in place, and prints itself for debugging. init must run before
 * updateMenu can find anything, since mMenus starts empty.
 */
package im.tower.android.simditor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one toolbar's id and its menus; an empty "buttons" array leaves mMenus empty.
 */
public class ToolbarInfo {
    public static final String TAG = "toolbar";
    public ArrayList<Menu> mMenus = new ArrayList<Menu>();
    public String id;

    public void init(JSONObject json) {
        // A JSONException at any step is only printed, so the id and any menus added before the
        // failing entry stay set.
        try {
            this.id = json.getString("id");
            JSONArray buttons = json.getJSONArray("buttons");
            int count = buttons.length();
            for ( int i = 0; i < count; ++i ) {
                JSONObject jMenu = buttons.getJSONObject(i);
                Menu menu = new Menu();
                MenuApi.fromJson(menu, jMenu);
                if ( mMenus == null )
                    mMenus = new ArrayList<Menu>();
                mMenus.add(menu);
            }
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Matches by name and merges into the existing menu, returning it; null when no name matches.
     */
    public Menu updateMenu(Menu new_menu) {
        int count = mMenus.size();
        for ( int i = 0; i < count; ++i ) {
            Menu old = mMenus.get(i);
            // The first menu with an equal name wins, so any later entries with the same name are
            // never updated.
            if ( old.name.equals(new_menu.name) ) {
                old.update(new_menu);
                return old;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        StringBuilder builer = new StringBuilder();
        builer.append("id:").append(this.id).append("\n");
        for ( Menu m : mMenus ) {
            builer.append(m);
        }

        return builer.toString();
    }
}
