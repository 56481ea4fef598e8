package im.tower.android.api;

import im.tower.android.R;
import im.tower.android.models.Todolist;

import org.json.JSONException;
import org.json.JSONObject;

public class TodolistApi {

    public static Todolist DecodefromJson(JSONObject description) throws JSONException {
        Todolist model = new Todolist();
        model.setSubject(description.getString("name"));
        model.setTypeRES(R.string.todolist);
        model.setPath("todolists/show");
        model.setContext("{ todolist: { guid: \"" + description.getString("guid") + "\" }}");
        return model;
    }

}
