package im.tower.android;

import android.app.Activity;
import android.content.Intent;

import com.loopj.android.http.JsonHttpResponseHandler;

import im.tower.android.activities.ResetPasswordActivity;
import im.tower.android.activities.TwoFactorAuthActivity;
import im.tower.android.api.AccountApi;
import im.tower.android.models.Account;
import im.tower.android.util.LOG;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response handler for oauth/token. A failed answer (non-2xx) with a JSON body is handled here:
 * <pre>
 * {"error": "two_factor_auth_required", "access_token": .., "refresh_token": .., "expires_in": ..}
 *     → TwoFactorAuthActivity
 * {"error": "force_reset_password", "access_token": .., "refresh_token": .., "expires_in": ..}
 *     → ResetPasswordActivity
 * {"error": .., "error_description": "message"}
 *     → failure toast with the message
 * </pre>
 * Both activities get the token as the "account" extra. Without a message, or without a body,
 * a generic connection or server error is shown.
 */
public class TowerJsonHttpResponseHandler extends JsonHttpResponseHandler {
    private static final String TAG = "TowerJsonHttpResponseHandler";

    private static final String ERROR_TWO_FACTOR_AUTH = "two_factor_auth_required";
    private static final String ERROR_FORCE_RESET_PASSWORD = "force_reset_password";

    private final Activity mActivity;

    public TowerJsonHttpResponseHandler(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
            JSONObject response) {
        // msg stays null unless the body carries an error_description.
        String msg = null;
        if (response != null) {
            // optString returns "" when "error" is missing, which matches neither constant.
            String error = response.optString("error");
            Class<?> next = null;
            if (ERROR_TWO_FACTOR_AUTH.equals(error)) {
                next = TwoFactorAuthActivity.class;
            } else if (ERROR_FORCE_RESET_PASSWORD.equals(error)) {
                next = ResetPasswordActivity.class;
            }
            // If the token cannot be parsed, execution falls through to the toast with
            // error_description.
            if (next != null) {
                try {
                    Account account = AccountApi.fromJsonResponse(response);
                    Intent intent = new Intent(mActivity, next);
                    intent.putExtra("account", account);
                    mActivity.startActivity(intent);
                    // Returns here so that no failure toast is shown over the next screen.
                    return;
                } catch (JSONException e) {
                    LOG.e(TAG, "JSONException", e);
                }
            }
            // The null fallback lets a missing description reach the generic message instead of
            // showing an empty toast.
            msg = response.optString("error_description", null);
        }
        if (msg == null) {
            // Status 0 means no answer reached us.
            msg = mActivity.getString(statusCode == 0 ? R.string.error_connection
                    : R.string.error_500);
        }
        CustomToast.showFailure(mActivity, msg);
    }
}
