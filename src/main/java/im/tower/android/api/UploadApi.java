/*
 * Maps a JSON upload object to an Upload model: subject from name, creator from the nested creator
 * object's nickname, and the guid embedded in a file context string.
 */
package im.tower.android.api;

import im.tower.android.R;
import im.tower.android.models.Upload;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadApi {

    public static Upload DecodefromJson(JSONObject o) throws JSONException {
        Upload model = new Upload();
        model.setSubject(o.getString("name"));
        model.setTypeRES(R.string.upload);
        model.setPath("/mobile_app/uploads/show");
        model.setContext("{ file: { guid: \"" + o.getString("guid") + "\" }}");
        model.setCreator(o.getJSONObject("creator").getString("nickname"));
        return model;
    }


}
