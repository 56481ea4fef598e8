/*
 * Plain public-field holder filled by a single static decoder that reads one JSON object.
 */
package im.tower.android.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item of the 'More' menu, decoded from JSON.
 */
public class MoreMenuItem {

    public String name;
    public String label;
    public String action;
    public boolean destructive;

    /**
     * The name, label and action keys are required and throw JSONException when absent. The
     * destructive key is optional, so destructive stays false unless that key is present.
     */
    public static MoreMenuItem DecodeFromJson(JSONObject object) throws JSONException {
        MoreMenuItem item = new MoreMenuItem();
        item.name = object.getString("name");
        item.label = object.getString("label");
        item.action = object.getString("action");
        if (object.has("destructive"))
            item.destructive = object.getBoolean("destructive");
        return item;
    }

}
