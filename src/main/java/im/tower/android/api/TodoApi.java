package im.tower.android.api;

import im.tower.android.R;
import im.tower.android.models.Event;
import im.tower.android.models.Todo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TodoApi {
    public static Todo DecodefromJson(JSONObject o) throws JSONException {
        Todo model = new Todo();
        model.setGuid(o.getString("guid"));
        // The text stripped of GTD marks is preferred; raw content is used only when that field is
        // null or absent.
        if (o.isNull("content_without_gtd_marks")) {
            model.setSubject(o.getString("content"));
        } else {
            model.setSubject(o.getString("content_without_gtd_marks"));
        }
        model.setTypeRES(R.string.todo);
        boolean isCompleted = o.getBoolean("is_completed");
        model.setCompleted(isCompleted);
        if (!o.isNull("priority_marks")) {
            String pm = o.getString("priority_marks");
            // An empty priority_marks string is treated the same as a missing one.
            if (pm.length() > 0) {
                model.SetPriorityMarks(pm);
            }
        }
        String content = "";
        if (!o.isNull("assignee")) {
            String assigneeName = o.getJSONObject("assignee").getString("nickname");
            content += assigneeName;
        }
        if (!o.isNull("due_at")) {
            String due_at = o.getString("due_at");
            // The literal string "null" is rejected along with empty values, so such a due date is
            // never stored.
            if (due_at != null && due_at.length() > 0 && !due_at.equals("null")) {
                model.setDueat(due_at);
            }
        }

        Date date = null;
        if (isCompleted) {
            date = Event.parseApiTimeStr(o.getString("closed_at"));
        } else if (!o.isNull("due_at")) {
            date = Event.parseApiTimeStr(o.getString("due_at"));
        }
        if (date != null) {
            if (content.length() > 0) {
                content += ", ";
            }
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", Locale.CHINESE);
            content += sdf.format(date);
        }
        if (content.length() > 0) {
            model.setContent(content);
        }

        // Tags are copied as strings in array order; a null or absent "tags" leaves them unset.
        if (!o.isNull("tags")) {
            JSONArray jsonTags = o.getJSONArray("tags");
            ArrayList<String> tags = new ArrayList<>(jsonTags.length());
            for (int j = 0; j < jsonTags.length(); j++) {
                tags.add(jsonTags.getString(j));
            }
            model.setTags(tags);
        }
        model.setPath("todos/show");
        model.setContext("{ todo: { guid: \"" + o.getString("guid") + "\" }}");
        return model;
    }
}
