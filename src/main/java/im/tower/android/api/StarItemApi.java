/*
 * Decodes a starred item: its "type" field names the key of the nested object, which is passed to
 * that type's decoder, then project name and thumbnail are added. Unlike search hits the type is
 * used as-is and the nested object must exist, so a missing one throws JSONException. Unrecognised
 * types return null.
 */
package im.tower.android.api;

import im.tower.android.H;
import im.tower.android.models.Model;
import im.tower.android.models.StarItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StarItemApi {
    public static StarItem DecodefromJson(JSONObject o) throws JSONException {
        StarItem model = new StarItem();
        String type = o.getString("type");
        // Read before the type dispatch, so even an unsupported type throws here if its nested
        // object or guid is missing.
        JSONObject starItemJson = o.getJSONObject(type);
        String guid = starItemJson.getString("guid");
        model.setType(type);
        model.setGuid(guid);
        Model mModel;
        if (type.equals("message")) {
            mModel = MessageApi.DecodefromJson(starItemJson);
        } else if (type.equals("upload")) {
            mModel = UploadApi.DecodefromJson(starItemJson);
        } else if (type.equals("event")) {
            mModel = EventApi.DecodefromJson(starItemJson);
        } else if (type.equals("todo")) {
            mModel = TodoApi.DecodefromJson(starItemJson);
        } else if (type.equals("todolist")) {
            mModel = TodolistApi.DecodefromJson(starItemJson);
        } else if (type.equals("document")) {
            mModel = DocumentApi.DecodefromJson(starItemJson);
        } else {
            return null;
        }
        model.setModel(mModel);
        // isNull covers both absent and null, so either case leaves the project unset.
        if (!starItemJson.isNull("project")) {
            model.setProject(starItemJson.getJSONObject("project").getString("name"));
        }
        // Thumb precedence: "attachment" first, then the first entry of a non-empty "attachments"
        // array overwrites it.
        if (!starItemJson.isNull("attachment")) {
            JSONObject attJson = starItemJson.getJSONObject("attachment");
            model.setThumb(getThumbFromJSON(attJson));
        }

        if (!starItemJson.isNull("attachments")) {
            JSONArray attachmentsJson = starItemJson.getJSONArray("attachments");
            if (attachmentsJson.length() > 0) {
                JSONObject attJson = attachmentsJson.getJSONObject(0);
                model.setThumb(getThumbFromJSON(attJson));
            }
        }
        return model;
    }

    /**
     * A null or absent icon_path uses the attachment host plus "/tower/" plus guid, otherwise the
     * main host plus icon_path; a JSONException returns an empty string.
     */
    public static String getThumbFromJSON(JSONObject attObj) {
        String thumb = "";
        try {
            if (attObj.isNull("icon_path")) {
                String guid = attObj.getString("guid");
                thumb = H.getAttachmentHost() + "/tower/" + guid;
            } else {
                String path = attObj.getString("icon_path");
                thumb = H.getHost() + path;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return thumb;
    }
}
