/*
 * Builds an Account from a token response's access_token, refresh_token and expires_in; a missing
 * key throws JSONException, and expires_in is stored unconverted.
 */
package im.tower.android.api;

import im.tower.android.models.Account;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountApi {

    public static Account fromJsonResponse(JSONObject json) throws JSONException {
        Account account = new Account();
        account.setAccessToken(json.getString("access_token"));
        account.setRefreshToken(json.getString("refresh_token"));
        account.setTokenExpireAt(json.getLong("expires_in"));
        return account;
    }
}
