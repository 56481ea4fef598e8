package im.tower.android.api;

import im.tower.android.R;
import im.tower.android.models.Upload;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadApi {

    public static Upload DecodefromJson(JSONObject description) throws JSONException {
        Upload model = new Upload();
        model.setSubject(description.getString("name"));
        model.setTypeRES(R.string.upload);
        model.setPath("/mobile_app/uploads/show");
        model.setContext("{ file: { guid: \"" + description.getString("guid") + "\" }}");
        model.setCreator(description.getJSONObject("creator").getString("nickname"));
        return model;
    }


}
