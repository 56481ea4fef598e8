/*
 * Builds MenuItem objects from server JSON in two ways: field by field from org.json objects and
 * arrays, or by the Gson instance from H for raw strings.
 */
package im.tower.android.models;

import com.google.gson.reflect.TypeToken;

import im.tower.android.H;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuItemsHelper {

    /**
     * All five keys are required. getString throws JSONException when any key is missing, so no
     * partly filled item is returned.
     */
    public static MenuItem getMenu(JSONObject response) throws JSONException {
        MenuItem menu = new MenuItem();
        menu.setIconUrl(response.getString("icon_url"));
        menu.setIdentifier(response.getString("identifier"));
        menu.setPageUrl(response.getString("page_url"));
        menu.setSelectedIconUrl(response.getString("selected_icon_url"));
        menu.setTitle(response.getString("title"));
        return menu;
    }

    /**
     * Uses the Gson instance from H, which fills the fields by reflection and not through the
     * setters.
     */
    public static MenuItem getMenu(String response) {
        return H.getGson().fromJson(response, MenuItem.class);
    }

    /**
     * Keeps the array's order. An empty array gives an empty list, and one malformed element makes
     * the whole call throw.
     */
    public static List<MenuItem> getMenus(JSONArray response) throws JSONException {
        List<MenuItem> menus = new ArrayList<MenuItem>();
        for (int i = 0; i < response.length(); i++) {
            menus.add(getMenu(response.getJSONObject(i)));
        }
        return menus;
    }

    /**
     * The anonymous TypeToken subclass captures the generic List<MenuItem> type, which a plain
     * class literal cannot express to Gson.
     */
    public static List<MenuItem> getMenus(String string) {
        Type collectionType = new TypeToken<List<MenuItem>>() {
        }.getType();
        List<MenuItem> menus = H.getGson().fromJson(string, collectionType);
        return menus;
    }
}
