/*
 * Decodes an attachment JSON object into an Attachment with guid, name, content_type as mime type
 * and a thumbnail URL.
 */
package im.tower.android.api;

import im.tower.android.H;
import im.tower.android.models.Attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentApi {
    public static Attachment DecodefromJson(JSONObject o) throws JSONException {
        Attachment model = new Attachment();
        model.setGuid(o.getString("guid"));
        model.setName(o.getString("name"));
        model.setMime(o.getString("content_type"));
        model.setThumb(getThumbFromJSON(o));
        return model;
    }

    /**
     * A null or absent icon_path gives the attachment host plus "/tower/" plus guid; otherwise the
     * main host is prefixed to icon_path. A JSONException here yields a null thumb instead of
     * propagating.
     */
    private static String getThumbFromJSON(JSONObject jsonObj) {
        String thumb;
        try {
            if (jsonObj.isNull("icon_path")) {
                String guid = jsonObj.getString("guid");
                thumb = H.getAttachmentHost() + "/tower/" + guid;
            } else {
                String path = jsonObj.getString("icon_path");
                thumb = H.getHost() + path;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            thumb = null;
        }
        return thumb;
    }
}
