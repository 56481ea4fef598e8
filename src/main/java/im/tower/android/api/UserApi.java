/*
 * Builds User objects either from an API response, reading six required fields, or from a JSON
 * string via Gson, rejecting parsed users that lack a guid, email or nickname.
 */
package im.tower.android.api;

import im.tower.android.H;
import im.tower.android.models.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserApi {
    public static User fromJsonResponse(JSONObject response) throws JSONException {
        return new User(
                response.getString("guid"),
                response.getString("email"),
                response.getString("nickname"),
                response.getString("access_token"),
                response.getString("refresh_token"),
                response.getLong("expires_in")
        );
    }

    public static User fromJson(String json) throws User.InvalidJsonDataException {
        User user = H.getGson().fromJson(json, User.class);
        // Gson returns null for empty input, so callers get null here rather than the invalid-data
        // exception.
        if (user == null) {
            return null;
        }

        if (user.getGuid() == null ||
                user.getEmail() == null ||
                user.getNickname() == null) {
            throw new User.InvalidJsonDataException();
        }

        return user;
    }
}
