/*
 * Takes a two-factor code and posts it as "captcha" to the "two_factor_auth" endpoint with the
 * Account passed in the launching intent's "account" extra. The editor action and the button both
 * go through attemptAuth, which rejects an empty code before performAuth sends the request.
 * mHasOngoingRequest and showProgress share the in-flight state: both are set before sending and
 * reset in onFinish, so extra taps are ignored and inputs stay disabled meanwhile. On success the
 * user and teams from the response are stored through H and TeamsActivity opens in a cleared task;
 * failures show a toast.
 */
package im.tower.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import im.tower.android.ApiClient;
import im.tower.android.CustomToast;
import im.tower.android.H;
import im.tower.android.R;
import im.tower.android.api.TeamApi;
import im.tower.android.api.UserApi;
import im.tower.android.models.Account;
import im.tower.android.models.Team;
import im.tower.android.models.User;
import im.tower.android.util.LOG;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwoFactorAuthActivity extends BaseActivity implements TextView.OnEditorActionListener, View.OnClickListener {

    private static final String TAG = "TwoFactorAuthActivity";

    protected ApiClient mApiClient;

    // UI References
    private EditText mCode;
    private Button mButton;

    /**
     * Set only in performAuth and cleared only in onFinish, so at most one request is in flight.
     */
    private boolean mHasOngoingRequest = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_two_factor_auth);

        // code
        mCode = (EditText) findViewById(R.id.two_factor_auth_code);
        mCode.setOnEditorActionListener(this);

        // button
        mButton = (Button) findViewById(R.id.two_factor_auth_button);
        mButton.setOnClickListener(this);

        // Starts in the idle state: field and button enabled, button showing the normal label.
        showProgress(false);
    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Fires for the layout's login IME action or IME_NULL (the Enter key); returning true
        // consumes the event.
        if (id == R.id.login || id == EditorInfo.IME_NULL) {
            attemptAuth();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        attemptAuth();
    }

    public void attemptAuth() {
        // A tap or Enter while a request is pending is dropped silently.
        if (mHasOngoingRequest) return;

        boolean cancel = false;

        // Store values at the time of the auth attempt.
        String code = mCode.getText().toString();

        // Check for a valid code.
        if (TextUtils.isEmpty(code)) {
            CustomToast.showFailure(this, getString(R.string.error_code_required));
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt auth and focus the code field.
            mCode.requestFocus();
        } else {
            performAuth(code);
        }
    }

    private void performAuth(String code) {
        Intent intent = getIntent();
        Account account = intent.getParcelableExtra("account");
        // Without an account no request is made and the flag is untouched, so the screen stays
        // idle while login restarts.
        if (account == null) {
            // account must exists, or start Login again.
            Intent mIntent = new Intent(this, LoginActivity.class);
            // anyway, clear back stack
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mIntent);
            return;
        }

        // Flag and progress are set only after the account check, so the early return above never
        // leaves the UI locked.
        mHasOngoingRequest = true;
        showProgress(true);

        final RequestParams requestParams = new RequestParams();
        requestParams.put("captcha", code);

        // The client is fetched lazily once and reused for later attempts.
        if (mApiClient == null) mApiClient = ApiClient.getInstance();

        // Held so the anonymous handler can reach the activity, since this inside it refers to the
        // handler.
        final TwoFactorAuthActivity activity = this;

        // perform request
        mApiClient.curl(ApiClient.POST, "two_factor_auth", account, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                LOG.d(TAG, "onSuccess response " + response);
                try {
                    // The user is saved before the teams are parsed, so a bad teams array leaves
                    // the user stored but shows the failure toast instead of navigating.
                    User user = UserApi.fromJsonResponse(response);
                    H.saveUser(user);
                    List<Team> teams = TeamApi.fromJsonResponse(response);
                    H.saveTeams(teams);

                    Intent intent = new Intent(activity, TeamsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } catch (JSONException e) {
                   LOG.e("-w-", "JSONException", e);
                   CustomToast.showFailure(activity, activity.getString(R.string.two_factor_auth_failed));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                LOG.d(TAG, "onFailure response " + errorResponse);

                String msg;
                try {
                    // Only the first entry of "errors" is shown; no body, a missing or empty array,
                    // or an entry without "msg", falls back to the generic failure text.
                    if (errorResponse == null) throw new JSONException("no body");
                    JSONArray errors = errorResponse.getJSONArray("errors");
                    JSONObject error = errors.getJSONObject(0);
                    msg = error.getString("msg");
                } catch (JSONException e) {
                    msg = activity.getString(R.string.two_factor_auth_failed);
                }

                CustomToast.showFailure(activity, msg);
            }

            // This overload handles bodies that are not JSON; the raw text is only logged and the
            // generic message shown.
            @Override
            public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                LOG.d(TAG, "s " + s);
                CustomToast.showFailure(activity, activity.getString(R.string.two_factor_auth_failed));
            }

            @Override
            public void onFinish() {
                // The library calls this after either success or failure, which re-enables input
                // and allows a new attempt.
                mHasOngoingRequest = false;
                showProgress(false);
            }
        });
    }

    /**
     * true disables the field and button, marks the button activated and swaps in the in-progress
     * label; false reverses all three.
     */
    private void showProgress(final boolean show) {
        mCode.setEnabled(!show);
        mButton.setEnabled(!show);
        mButton.setActivated(show);
        if (!show) {
            mButton.setText(R.string.two_factor_auth);
        } else {
            mButton.setText(R.string.two_factor_authing);
        }
    }
}
