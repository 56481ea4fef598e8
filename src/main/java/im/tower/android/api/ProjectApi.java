/*
 * Builds a Project from a JSON object's guid and name; a missing key throws JSONException.
 */
package im.tower.android.api;

import im.tower.android.models.Project;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectApi {
    public static Project DecodefromJson(JSONObject o) throws JSONException {
        Project mProject = new Project();
        String guid = o.getString("guid");
        String name = o.getString("name");
        mProject.setGuid(guid);
        mProject.setName(name);
        return mProject;
    }
}
