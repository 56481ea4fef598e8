/*
 * Maps a message JSON object to a Message with subject, content and creator nickname, tagged for
 * the "messages/show" path with the guid in its context; a missing key throws JSONException.
 */
package im.tower.android.api;

import im.tower.android.R;
import im.tower.android.models.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageApi {
    public static Message DecodefromJson(JSONObject o) throws JSONException {
        Message model = new Message();

        model.setSubject(o.getString("subject"));
        model.setContent(o.getString("content"));
        model.setTypeRES(R.string.message);
        model.setPath("messages/show");
        model.setContext("{ message: { guid: \"" + o.getString("guid") + "\" }}");
        model.setCreator(o.getJSONObject("creator").getString("nickname"));
        return model;
    }
}
