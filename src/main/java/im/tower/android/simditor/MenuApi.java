/*
 * Fills a Menu from a JSON object; only "name" is required, and each other key overwrites its
 * field only when present.
 */
package im.tower.android.simditor;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuApi {

	public static final String TYPE_SEPARATOR = "separator";
	public static final String TYPE_SIMPLE = "simple";
	public static final String TYPE_TOGGLE = "toggle";

	public MenuApi() {
	}
	
	public static void fromJson(Menu menu,JSONObject json)throws JSONException{
		// Throws JSONException when "name" is missing, before any field is changed.
		menu.name = json.getString("name");
		if (json.has("type"))
			menu.type = json.getString("type");
		if (json.has("enabled"))
			menu.enabled = json.getBoolean("enabled");
		if (json.has("selected"))
			menu.selected = json.getBoolean("selected");
		if (json.has("code"))
			menu.code = json.getString("code");
		if (json.has("label"))
			menu.label = json.getString("label");
		if (json.has("font"))
			menu.font = json.getString("font");
		if (json.has("icon"))
			menu.icon = json.getString("icon");
		
		// A separator is always disabled, even if the JSON says "enabled": true.
		if(menu.type != null && menu.type.equals(TYPE_SEPARATOR)){
			menu.enabled = false;
		}
	}

}
