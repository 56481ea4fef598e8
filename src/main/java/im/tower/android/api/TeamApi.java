/*
 * Builds Team objects from two sources: server JSON, where each "teams" entry supplies team_guid,
 * team_name, member_guid and avatar, and stored JSON strings read back through the shared Gson
 * from H.
 */
package im.tower.android.api;

import com.google.gson.reflect.TypeToken;

import im.tower.android.H;
import im.tower.android.models.Team;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamApi {

    public static List<Team> fromJsonResponse(JSONObject json) throws JSONException {
        JSONArray teamsInf = json.getJSONArray("teams");
        return fromJsonResponse(teamsInf);
    }

    /**
     * Array order is kept and an empty array gives an empty list; one entry missing a key throws,
     * and no partial list is returned.
     */
    public static List<Team> fromJsonResponse(JSONArray teamsInf) throws JSONException {
        List<Team> teams = new ArrayList<>();
        for (int i = 0; i < teamsInf.length() ; i ++) {
            JSONObject teamInf = teamsInf.getJSONObject(i);
            teams.add(new Team(teamInf.getString("team_guid"),
                    teamInf.getString("team_name"),
                    teamInf.getString("member_guid"),
                    teamInf.getString("avatar")));
        }
        return teams;
    }

    public static List<Team> listFromJson(String string) {
        // The anonymous TypeToken subclass keeps the List<Team> element type, which erasure would
        // otherwise drop, so Gson builds Team objects.
        Type collectionType = new TypeToken<List<Team>>(){}.getType();
        return H.getGson().fromJson(string, collectionType);
    }

    public static Team fromJson(String string) {
        return H.getGson().fromJson(string, Team.class);
    }
}
