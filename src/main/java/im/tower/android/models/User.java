/*
 * Holds a user's guid, email and nickname, and builds users from server JSON, either from an
 * org.json object or from a string parsed by Gson. The string path checks that all three fields
 * are present and signals bad data with a runtime exception rather than returning a half-filled
 * user.
 */
package im.tower.android.models;

import im.tower.android.H;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates essential user data.
 */
public class User {

    private String mGuid;
    private String mEmail;
    private String mNickname;

    public User() {
    }

    public User(String guid, String email, String nickname, String accessToken,
            String refreshToken, long tokenExpiresIn) {
        setGuid(guid);
        setEmail(email);
        setNickname(nickname);
    }

    /**
     * All six keys are required. getString or getLong throws JSONException when a key is missing
     * or holds the wrong type.
     */
    public static User fromJsonResponse(JSONObject response) throws JSONException {
        return new User(response.getString("guid"),
                response.getString("email"),
                response.getString("nickname"),
                response.getString("access_token"),
                response.getString("refresh_token"),
                response.getLong("expires_in"));
    }

    /**
     * The Gson instance from H fills the fields by reflection, not through the setters, so the
     * checks below are the only validation the parsed user gets.
     */
    public static User fromJson(String string) throws InvalidJsonDataException {
        User user = H.getGson().fromJson(string, User.class);

        // First, handle input that yields no user.
        if (user == null) {
            return null;
        }

        // Second, handle invalid (null) content errors.
        if (user.getGuid() == null || user.getEmail() == null || user.getNickname() == null) {
            throw new InvalidJsonDataException();
        }

        return user;
    }

    public String getGuid() {
        return mGuid;
    }

    public void setGuid(String mGuid) {
        this.mGuid = mGuid;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String mNickname) {
        this.mNickname = mNickname;
    }

    /**
     * An InvalidJsonDataException is used when the JSON data that has been
     * entered is not a properly formatted user object.
     */
    public static class InvalidJsonDataException extends RuntimeException {
        /**
         * A fixed id keeps serialized instances compatible no matter which serial id the compiler
         * would derive.
         */
        private static final long serialVersionUID = -1211976421005265216L;
    }
}
