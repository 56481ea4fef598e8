/*
 * Holds one to-do item and turns a JSON array of such items into a list with Gson.
 */
package im.tower.android.widget.todo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class Todo
{

    public String id;
    public String title;
    public String project_name;
    public boolean checked;

    public static final String TAG = "todo";


    public static List<Todo> getTodos(String json) {
        // Stays null when json is null, so callers get null rather than an empty list; Gson fills
        // the fields whose names match the JSON keys.
        List<Todo> res = null;
        if (json != null) {
            Type listType = new TypeToken<List<Todo>>(){}.getType();
            Gson gson = new Gson();
            res = gson.fromJson(json, listType);
        }
        return res;
    }

}
