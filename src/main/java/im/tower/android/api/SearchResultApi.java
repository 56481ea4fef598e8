package im.tower.android.api;

import im.tower.android.H;
import im.tower.android.R;
import im.tower.android.TowerApplication;
import im.tower.android.models.Model;
import im.tower.android.models.SearchResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultApi {
    public static SearchResult DecodefromJson(JSONObject o) throws JSONException {
        SearchResult model = new SearchResult();
        String type = o.getString("type");
        if (type.equals("file_attachment")) {
          type = "upload";
        } else if (type.matches("([a-z]+)_comment_attachment")) {
         Pattern p = Pattern.compile("([a-z]+)_comment_attachment", Pattern.CASE_INSENSITIVE);
         Matcher m = p.matcher(type);
         if (m.find()) {
             type = m.group(1);
         }
       } else if (type.equals("message_attachment")) {
         type = "message";            
        } else if (type.matches("([a-z]+)_comment")) {
            Pattern p = Pattern.compile("([a-z]+)_comment", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(type);
            if (m.find()) {
               type = m.group(1);
            }
            model.setIsComment(true);
        } else if (type.equals("project_calendar_event") || type.equals("calendar_event")) {
            type = "event";
        }
        model.setType(type);
        JSONObject starItemJson;
        // The normalised type is also the key of the nested object; uploads may instead sit under
        // "file".
        if (!o.isNull(type)) {
            starItemJson = o.getJSONObject(type);
        } else {
            if (type.equals("upload") && !o.isNull("file")) {
                starItemJson = o.getJSONObject("file");
            } else {
                return null;
            }
        }
        String guid = starItemJson.getString("guid");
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
        // Events carry a calendar rather than a project, so the calendar name stands in; with
        // neither key the project is set to null.
        String project = null;
        if (starItemJson.has("project")) {
            project = starItemJson.getJSONObject("project").getString("name");
        } else if (starItemJson.has("calendar")) {
            project = starItemJson.getJSONObject("calendar").getString("name");
        }
        model.setProject(project);
        // An "attachment" sets the thumb first; a non-empty "attachments" array then overwrites it
        // with its first entry's thumb.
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

        // Comment data is read from the outer hit, not from the nested item.
        extractCommentInfo(model, o, mModel);
        return model;
    }

    /**
     * Acts only when the hit has a non-null "comment". It rewrites the wrapped model's subject
     * through the comment_subject format, with the old subject as argument. The comment's content
     * and creator go onto the SearchResult itself.
     */
    public static void extractCommentInfo(SearchResult model, JSONObject json, Model mModel) throws JSONException {
        if (!json.isNull("comment")) {
            String subject = TowerApplication.getInstance().getString(R.string.comment_subject, mModel.getSubject());
            mModel.setSubject(subject);
            JSONObject commentJson = json.getJSONObject("comment");
            model.setContent(commentJson.getString("content"));
            model.setCreator(commentJson.getJSONObject("creator").getString("nickname"));
        }
    }

    /**
     * Same host rule as in AttachmentApi, but a JSONException returns an empty string rather than
     * null.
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
