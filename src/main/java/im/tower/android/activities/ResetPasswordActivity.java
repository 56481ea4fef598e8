/*
 * Forces a new password for an account passed in through the intent. The activity is both the
 * field's editor-action listener and the button's click listener, and both lead to attemptAuth.
 * attemptAuth rejects an empty entry and otherwise calls performAuth. performAuth needs an Account
 * under the "account" extra. With one, it sends a PUT to user/force_reset_password; a true
 * "success" returns to LoginActivity in a fresh task, and anything else shows an error toast.
 * mHasOngoingRequest and showProgress keep the form locked and relabelled while the request runs.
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
import im.tower.android.R;
import im.tower.android.models.Account;
import im.tower.android.util.LOG;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen that forces the user to reset the password.
 */
public class ResetPasswordActivity extends BaseActivity implements
		TextView.OnEditorActionListener, View.OnClickListener {

	private static final String TAG = "ResetPasswordActivity";

	/**
	 * True from the request's start until onFinish; while it is set, attemptAuth ignores input.
	 */
	private boolean mHasOngoingRequest = false;
	// UI 引用
	private EditText mCode;
	/**
	 * Its label switches between the idle and in-progress texts in showProgress.
	 */
	private Button mButton;

	protected ApiClient mApiClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_reset_password);

		mCode = (EditText) findViewById(R.id.reset_password_code);
		mCode.setOnEditorActionListener(this);

		mButton = (Button) findViewById(R.id.reset_password_button);
		mButton.setOnClickListener(this);

		// Called with false so the button shows its idle label from the start.
		showProgress(false);

	}

	@Override
	public boolean onEditorAction(TextView v, int id, KeyEvent event) {
		// The login action and IME_NULL both submit the form; other editor actions are left to the
		// default handling.
		if (id == R.id.login || id == EditorInfo.IME_NULL) {
			attemptAuth();
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		attemptAuth();
	}

	/**
	 * Validates the entered password and, if it is not empty, starts the
	 * reset request.
	 */
	public void attemptAuth() {
		if (!mHasOngoingRequest) {
			// The text of this field is what performAuth sends as the new password.
			String code = mCode.getText().toString();

			boolean cancel = false; // see if error
			
			// Only emptiness is checked here; unlike the login screens, there is no four-character
			// minimum.
			if (TextUtils.isEmpty(code)) {
				CustomToast.showFailure(this, getString(R.string.reset_password_error_code_required));
				cancel = true;
			} 
			
			if (cancel) {
				mCode.requestFocus();
			} else {

				// 重置密码网络请求
				performAuth(code);
			}
		}
	}

	private void performAuth(String password) {
		
		
		Intent intent = getIntent();
		// The account is read from the intent on each attempt rather than stored in onCreate.
		Account account = intent.getParcelableExtra("account");
		// Without an account no request is made: the task is cleared and LoginActivity opens, and
		// mHasOngoingRequest is never set.
		if (account == null) {
			//when account is null, return to login page
			Intent mIntent = new Intent(this, LoginActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(mIntent);
			return;
		}
		
		// Set only after the account check, so the early return above leaves the form unlocked.
		mHasOngoingRequest = true;
		showProgress(true);

		RequestParams requestParams = new RequestParams();
		requestParams.put("password", password);

		if (mApiClient == null) {
			mApiClient = ApiClient.getInstance();
		}

		final Activity activity = this;
		// The account goes to ApiClient.curl together with the PUT parameters. This uses a plain
		// JsonHttpResponseHandler, not TowerJsonHttpResponseHandler.
		mApiClient.curl(ApiClient.PUT, "user/force_reset_password", account,requestParams, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
	                JSONObject response) {
				
				LOG.d(TAG, "onSuccess response " + response);
				boolean isSuccess = false;
				try {
					// A missing or non-boolean "success" key is logged, and isSuccess stays false,
					// so the failure toast is shown.
					isSuccess = response.getBoolean("success");
				} catch (JSONException e) {
					LOG.e("-w-", "JSONException", e);
				}
				
				if (isSuccess) {
					Intent intent = new Intent(activity, LoginActivity.class);
					// Clearing the task sends the user back to a fresh login screen with no way
					// Back to this form.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	
					ResetPasswordActivity.this.startActivity(intent);
				} else {
					CustomToast.showFailure(activity, activity.getString(R.string.reset_password_failed));
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
	                Throwable throwable, JSONObject response) {
				
				LOG.d(TAG, "onFailure response " + response);
				String error;
				try {
					// The server's "msg" is shown when present, otherwise the generic failure
					// text (also when the failure has no body).
					if (response == null) throw new JSONException("no body");
					error = response.getString("msg");
				} catch (JSONException e) {
					error = activity.getString(R.string.reset_password_failed);
				}
				CustomToast.showFailure(activity, error);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String s,Throwable throwable) {
				// This variant handles failures whose body is a plain string, and it always shows
				// the generic failure text.
				LOG.d(TAG, "s " + s);
				CustomToast.showFailure(activity, activity.getString(R.string.reset_password_failed));
			}
			
			@Override
			public void onFinish() {
				// Runs after every outcome of the request, unlocking the form and restoring the
				// idle label.
				mHasOngoingRequest = false;
				showProgress(false);
			}
		});
	}

	/**
	 * Disables the form while a request is in progress and updates the button text.
	 */
	private void showProgress(final boolean show) {
		mCode.setEnabled(!show);
		mButton.setEnabled(!show);
		mButton.setActivated(show);
		// For example, showProgress(true) disables the field and button, marks the button
		// activated and shows the in-progress label; false reverses all three.
		if (!show) {
			mButton.setText(R.string.reset_password);
		} else {
			mButton.setText(R.string.reset_password_authing);
		}
	}
}
