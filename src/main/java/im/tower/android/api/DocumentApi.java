/*
 * Maps a document JSON object to a Document: title becomes the subject, creator.nickname the
 * creator, and the guid is embedded in a context string for the "/mobile_app/docs/show" path.
 */
package im.tower.android.api;

import im.tower.android.R;
import im.tower.android.models.Document;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentApi {
    public static Document DecodefromJson(JSONObject o) throws JSONException {
        Document model = new Document();
        model.setSubject(o.getString("title"));
        model.setContent(o.getString("content"));
        model.setTypeRES(R.string.document);
        model.setPath("/mobile_app/docs/show");
        model.setContext("{ document: { guid: \"" + o.getString("guid") + "\" }}");
        model.setCreator(o.getJSONObject("creator").getString("nickname"));
        return model;
    }
}
