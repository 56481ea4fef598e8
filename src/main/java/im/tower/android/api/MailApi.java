/*
 * Maps a mail JSON object to a Mail; from_mail goes through Html.fromHtml so markup and entities
 * become plain text.
 */
package im.tower.android.api;

import android.text.Html;

import im.tower.android.models.Mail;

import org.json.JSONException;
import org.json.JSONObject;

public class MailApi {
    public static Mail DecodefromJson(JSONObject o) throws JSONException {
        Mail model = new Mail();
        model.setGuid(o.getString("guid"));
        model.setSubject(o.getString("title"));
        model.setContent(o.getString("content"));
        model.setFrom(Html.fromHtml(o.getString("from_mail")).toString());
        return model;
    }
}
