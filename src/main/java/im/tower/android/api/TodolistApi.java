package im.tower.android.api;

import im.tower.android.R;
import im.tower.android.models.Todolist;

import org.json.JSONException;
import org.json.JSONObject;

public class TodolistApi {

    /**
     * A missing "name" or "guid" throws JSONException rather than leaving the model half filled.
     */
    public static Todolist DecodefromJson(JSONObject o) throws JSONException {
        Todolist model = new Todolist();
        model.setSubject(o.getString("name"));
        model.setTypeRES(R.string.todolist);
        model.setPath("todolists/show");
        model.setContext("{ todolist: { guid: \"" + o.getString("guid") + "\" }}");
        return model;
    }

}
