/*
 * Signs a user in against a host they type in, alongside email and password. The sign-in button
 * and the keyboard's login action both lead to attemptLogin. attemptLogin passes the host to
 * H.setCustomHost, checks the fields locally and then calls performLogin. performLogin posts an
 * OAuth password-grant request to oauth/token; on success it stores the user and teams from that
 * one response and opens TeamsActivity in a fresh task. The mHasOngoingRequest flag is set before
 * the post and cleared in onFinish, so further attempts do nothing while a request is in flight.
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
import android.widget.ImageButton;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import im.tower.android.ApiClient;
import im.tower.android.CustomToast;
import im.tower.android.H;
import im.tower.android.R;
import im.tower.android.TowerJsonHttpResponseHandler;
import im.tower.android.api.TeamApi;
import im.tower.android.api.UserApi;
import im.tower.android.models.Team;
import im.tower.android.models.User;
import im.tower.android.util.LOG;

import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomHostLoginActivity extends BaseActivity {

	// 重复做request的标志
	private boolean mHasOngoingRequest = false;
	// UI 引用
	private EditText mEmailView;
	private EditText mPasswordView;
	private ImageButton mSigninButton;
	private EditText mHostView;
	
	/**
	 * Fetched lazily from ApiClient.getInstance() on the first login and reused for later
	 * attempts.
	 */
	protected ApiClient mApiClient;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_custom_host_login);

		mEmailView = (EditText) findViewById(R.id.email);
	
		mPasswordView = (EditText) findViewById(R.id.password);
		
		// Returning true for the login action or IME_NULL, such as a hardware Enter key, consumes
		// the event; any other action falls through to the default handling.
		mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});
		mHostView = (EditText) findViewById(R.id.host);

		mSigninButton = (ImageButton) findViewById(R.id.sign_in_button);
		mSigninButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});
		
		Button defaultLoginBtn = (Button) findViewById(R.id.button1);
		// Finishing pops back to the screen below. LoginActivity opens this screen without
		// finishing itself, so that is normally the standard login form.
		defaultLoginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CustomHostLoginActivity.this.finish();
			}
		});

	}
	
	public void attemptLogin() {
		if (!mHasOngoingRequest) {
			// Store values at the time of the login attempt.
			String email = mEmailView.getText().toString();
			String password = mPasswordView.getText().toString();
			String host = mHostView.getText().toString();

			// The host is passed on before any validation, so this call happens even when the
			// attempt is then rejected below.
			H.setCustomHost(host);
			
			boolean cancel = false;
			View focusView = null;

			// 用户邮箱验证
			if (TextUtils.isEmpty(email)) {
				CustomToast.showFailure(this, getString(R.string.error_email_required));
				
				focusView = mEmailView;
				cancel = true;
			} else if (!email.contains("@")) {
				CustomToast.showFailure(this, getString(R.string.error_invalid_email));
				focusView = mEmailView;
				cancel = true;
			}

			// 用户密码验证
			else if (TextUtils.isEmpty(password)) {
				CustomToast.showFailure(this, getString(R.string.error_password_required));
				focusView = mPasswordView;
				cancel = true;
			} else if (password.length() < 4) {
				CustomToast.showFailure(this, getString(R.string.error_invalid_password));
				focusView = mPasswordView;
				cancel = true;
			}

			if (cancel) {
				focusView.requestFocus();
			} else {
				// 登陆网络请求
				performLogin(email, password);
			}
		}
	}

	public void performLogin(String username, String password) {
		// Set before the request is built, so repeated taps during the round trip are ignored by
		// attemptLogin until onFinish clears the flag.
		mHasOngoingRequest = true;
		showProgress(true);

		RequestParams requestParams = new RequestParams();
		requestParams.put("username", username);
		requestParams.put("password", password);
		// grant_type=password makes this an OAuth 2.0 resource-owner password request; the email
		// is sent as the username.
		requestParams.put("grant_type", "password");

		if (mApiClient == null) {
			mApiClient = ApiClient.getInstance();
		}
		
		final Activity activity = this;
		mApiClient.post("oauth/token", requestParams, new TowerJsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

				try {
					// The user and the team list are both parsed from the same token response. A
					// JSONException from either skips navigation and is only logged, which leaves
					// the user on this screen.
					User user = UserApi.fromJsonResponse(response);
					H.saveUser(user);

					List<Team> teams = TeamApi.fromJsonResponse(response);
					H.saveTeams(teams);

					Intent intent = new Intent(activity, TeamsActivity.class);
					// NEW_TASK with CLEAR_TASK discards this activity and everything beneath it,
					// so Back from TeamsActivity does not return to either login form.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

					CustomHostLoginActivity.this.startActivity(intent);
				} catch (JSONException e) {
					LOG.e("-w-", "JSONException", e);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String s,Throwable throwable) {
				String error;
				// This is an exact class comparison, not instanceof, so a subclass of
				// HttpResponseException or UnknownHostException falls through to the generic
				// client error.
				if (HttpResponseException.class == throwable.getClass()) {
					error = activity.getString(R.string.error_500);
				} else if (UnknownHostException.class == throwable.getClass()) {
					error = activity.getString(R.string.error_connection);
				} else {
					error = activity.getString(R.string.error_client);
				}
				
		    	CustomToast.showFailure(activity, error);
		    	H.l(s, "performLogin", throwable);
				
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				// Delegates unchanged to TowerJsonHttpResponseHandler.
				super.onFailure(statusCode, headers, throwable, response);
			}
			
			@Override
			public void onFinish() {
				// Runs after success and failure alike. It re-enables the form and lets the next
				// attempt through.
				mHasOngoingRequest = false;
				showProgress(false);
			}
		});
	}

	/**
	 * Disables the login form while a request is in progress.
	 */
	private void showProgress(final boolean show) {
		mEmailView.setEnabled(!show);
		mPasswordView.setEnabled(!show);
		mSigninButton.setEnabled(!show);
		mSigninButton.setActivated(show);
	}
}
