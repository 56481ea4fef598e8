/*
 * Offers the standard email and password sign-in, plus buttons that open the custom-host login
 * screen and the web sign-up page. Sign-in follows the same path as CustomHostLoginActivity.
 * attemptLogin validates the fields and calls performLogin. performLogin posts a password-grant
 * request to oauth/token; on success it saves the user and teams and opens TeamsActivity in a new
 * task. Unlike that screen, it calls H.setCustomHost with null on every attempt and calls
 * H.clearUser just before posting. mHasOngoingRequest stops the button and the keyboard action
 * from starting overlapping requests.
 */
package im.tower.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends BaseActivity {

	public static final String TAG = "LoginActivity";

	/**
	 * Opened with ACTION_VIEW, so a browser or another installed handler shows the page. The query
	 * string carries campaign-tracking parameters.
	 */
	private static final String SIGN_UP_URI = "https://www.app.example/users/sign_up/?utm_source=android_app&utm_medium=android_app_signup&utm_campaign=android_app";
	/**
	 * True from the start of performLogin until onFinish; while it is set, attemptLogin does
	 * nothing.
	 */
	private boolean mHasOngoingRequest = false;
	// UI 引用
	private EditText mEmailView;
	private EditText mPasswordView;
	private ImageButton mSigninButton;
	
	protected ApiClient mApiClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);

		mEmailView = (EditText) findViewById(R.id.email);
	
		mPasswordView = (EditText) findViewById(R.id.password);
		
		mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// The login action and IME_NULL, as sent by an Enter key, both submit the form and
				// consume the event.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});

		mSigninButton = (ImageButton) findViewById(R.id.sign_in_button);
		mSigninButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});
		
		Button customHostLoginBtn = (Button) findViewById(R.id.button1);
		customHostLoginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// This activity is not finished, so the custom-host screen's default-login button,
				// which calls finish(), lands back here.
				Intent intent = new Intent(LoginActivity.this, CustomHostLoginActivity.class);
				LoginActivity.this.startActivity(intent);
			}
		});
		
		Button signupBtn = (Button) findViewById(R.id.button2);
		signupBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SIGN_UP_URI));
				LoginActivity.this.startActivity(intent);

			}
		});

	}
	
	public void attemptLogin() {
		if (!mHasOngoingRequest) {
			// Store values at the time of the login attempt.
			String email = mEmailView.getText().toString();
			String password = mPasswordView.getText().toString();

			// Receives null where CustomHostLoginActivity passes the typed host. It runs before
			// validation, so even a rejected attempt makes this call.
			H.setCustomHost(null);
			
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
		// Raised before anything else, so a second tap during the request is dropped by
		// attemptLogin.
		mHasOngoingRequest = true;
		showProgress(true);

		RequestParams requestParams = new RequestParams();
		requestParams.put("username", username);
		requestParams.put("password", password);
		requestParams.put("grant_type", "password");

		// The client is looked up once and kept for later attempts.
		if (mApiClient == null) {
			mApiClient = ApiClient.getInstance();
		}
		

		// clear stored user info
		H.clearUser();
		
		final Activity activity = this;
		mApiClient.post("oauth/token", requestParams, new TowerJsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

				try {
					// User and teams come from the same JSON body. If either parse throws, the
					// error is only logged and the screen stays open.
					User user = UserApi.fromJsonResponse(response);
					H.saveUser(user);

					List<Team> teams = TeamApi.fromJsonResponse(response);
					H.saveTeams(teams);
					
					Intent intent = new Intent(activity, TeamsActivity.class);
					// Clearing the task removes this screen and any CustomHostLoginActivity
					// beneath it from the back stack.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

					LoginActivity.this.startActivity(intent);
				} catch (JSONException e) {
					LOG.e("-w-", "JSONException", e);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String s,Throwable throwable) {
				String error;
				// The exception's exact class picks the message; subclasses of these two types get
				// the generic client error.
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
				// Called after both success and failure, so the form is always unlocked once the
				// request ends.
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
