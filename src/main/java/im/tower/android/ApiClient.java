/*
 * Wraps one shared AsyncHttpClient for the app's API calls. Relative paths become absolute URLs
 * under API_PATH, and a connectivity check runs before any send, so nothing is sent while offline.
 * The get, post, put and delete overloads all end in preprocessAndSendRequest, which sets a Cookie
 * header for the target URL and then runs the request. curl instead checks an Account and installs
 * its bearer token. Headers live on the shared client, so a header set for one request stays on
 * every later request from the same instance.
 */
package im.tower.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import im.tower.android.api.TeamApi;
import im.tower.android.models.Account;
import im.tower.android.util.LOG;

import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

public class ApiClient {
	private AsyncHttpClient mClient;
	private String mToken;
	/**
	 * Created lazily by getInstance. The public constructor can still make separate instances,
	 * each with its own headers.
	 */
	private static ApiClient sInstance;
	public static String TAG = ApiClient.class.getSimpleName();

	public static ApiClient getInstance() {
		if (sInstance == null) {
			sInstance = new ApiClient();
		}
		return sInstance;
	}

	public ApiClient() {
		mClient = new AsyncHttpClient();
		// The user agent is fixed once per client.
		mClient.setUserAgent(getUserAgent());
	}

	public void get(String url, RequestParams params,
			ResponseHandlerInterface handler) {
		get(null, url, params, handler);
	}

	/**
	 * The Context is handed to AsyncHttpClient so that cancelRequests(context) can cancel this
	 * request later. The overloads without one pass null.
	 */
	public void get(final Context context, final String url,
			final RequestParams params, final ResponseHandlerInterface handler) {
		preprocessAndSendRequest(url, new Runnable() {
			@Override
			public void run() {
				mClient.get(context, getAbsoluteUrl(url), params, handler);
			}
		});
	}

	public void post(String url, RequestParams params,
			ResponseHandlerInterface handler) {
		post(null, url, params, handler);
	}

	public void post(final Context context, final String url,
			final RequestParams params, final ResponseHandlerInterface handler) {
		preprocessAndSendRequest(url, new Runnable() {
			@Override
			public void run() {
				mClient.post(context, getAbsoluteUrl(url), params, handler);
			}
		});
	}
	
	/**
	 * Method codes accepted by curl. Any other value sends nothing.
	 */
	public static final int POST = 0;
	public static final int GET = 1;
	public static final int PUT = 2;
	public static final int DELETE = 3;
	
	/**
	 * Sends with the account's bearer token and skips preprocessAndSendRequest, so no Cookie
	 * header is set here and no Context is attached. Offline, with a null account, or with an
	 * account whose token is not valid, nothing is sent and no handler method is called.
	 */
	public void curl(int method, String url, Account account, RequestParams params,
			ResponseHandlerInterface handler){
		if(isConnected()){
			if(account != null){
				if(account.hasValidToken()){
					setToken(account.getAccessToken());
					switch(method){
						case POST:
							mClient.post(getAbsoluteUrl(url), params, handler);
							break;
						case GET:
							mClient.get(getAbsoluteUrl(url), params, handler);
							break;
						case PUT:
							mClient.put(getAbsoluteUrl(url), params, handler);
							break;
						case DELETE:
							// DELETE carries no params, so the params argument is ignored for this
							// case.
							mClient.delete(getAbsoluteUrl(url), handler);
							break;
							
					}
					
				}else{
					LOG.e(TAG, "account.hasValidToken");
				}
			}else{
				LOG.e(TAG, "account is null");
			}
		}
	}

	public void put(String url, RequestParams params,
			ResponseHandlerInterface handler) {
		put(null, url, params, handler);
	}

	public void put(final Context context, final String url,
			final RequestParams params, final ResponseHandlerInterface handler) {
		preprocessAndSendRequest(url, new Runnable() {
			@Override
			public void run() {
				mClient.put(context, getAbsoluteUrl(url), params, handler);
			}
		});
	}

	public void delete(String url, ResponseHandlerInterface handler) {
		delete(null, url, handler);
	}

	public void delete(final Context context, final String url,
			final ResponseHandlerInterface handler) {
		preprocessAndSendRequest(url, new Runnable() {
			@Override
			public void run() {
				mClient.delete(context, getAbsoluteUrl(url), handler);
			}
		});
	}

	/**
	 * Offline, the Runnable never runs, so the caller's handler gets no callback at all.
	 */
	protected void preprocessAndSendRequest(String url, Runnable request) {
		if (isConnected()) {
			// The Cookie header is kept on the shared client and replaces any earlier one, so it
			// is also sent on later curl calls.
			mClient.addHeader("Cookie", H.getCookie(getAbsoluteUrl(url)));
			request.run();
		}
	}

	/**
	 * Shows a long Toast when there is no active network, so every send tried offline tells the
	 * user. A network that is still connecting counts as connected.
	 */
	private boolean isConnected() {
		boolean connected = false;
		Context context = TowerApplication.getInstance();

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnectedOrConnecting()) {
			connected = true;
		}
		if (!connected) {
			Toast.makeText(context, R.string.error_no_connection,
					Toast.LENGTH_LONG).show();
		}
		return connected;
	}

	/**
	 * Fetches the user's teams (cookie or bearer token), stores them and runs the callback on the
	 * thread that called this (the main thread from an activity); nothing runs on failure.
	 */
	public void refreshTeams(Context context, final Runnable callback) {
		get(context, "teams", null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				try {
					H.saveTeams(TeamApi.fromJsonResponse(response));
					callback.run();
				} catch (JSONException e) {
					LOG.e(TAG, "refreshTeams", e);
				}
			}
		});
	}

	public void cancelRequests(Context context) {
		mClient.cancelRequests(context, true);
	}

	/**
	 * Only the first token is applied. Later calls are ignored until removeToken clears mToken, so
	 * a different account's token takes effect only after that.
	 */
	protected void setToken(String token) {
		if (mToken == null) {
			mToken = token;
			mClient.addHeader("Authorization", "Bearer " + mToken);
		}
	}

	/**
	 * Replaces the Authorization header with Basic client credentials and clears mToken, so the
	 * next setToken applies again.
	 */
	protected void removeToken() {
		mClient.addHeader("Authorization",
				"Basic " + H.getOAuthClientAuthCode());
		mToken = null;
	}

	public final static String API_PATH = "/api/v2/";

	/**
	 * For example, "teams" becomes host + "/api/v2/teams", and "/api/v2/teams" becomes host +
	 * "/api/v2/teams". A URL starting with "http" is returned unchanged.
	 */
	protected String getAbsoluteUrl(String relativeUrl) {
		if (relativeUrl.startsWith("http")) {
			LOG.d(TAG, "url " + relativeUrl);
			return relativeUrl;
		} else if (relativeUrl.startsWith(API_PATH)) {
			relativeUrl = H.getHost() + relativeUrl;
		} else {
			relativeUrl = H.getHost() + API_PATH + relativeUrl;
		}
		LOG.d(TAG, "url " + relativeUrl);
		return relativeUrl;
	}

	/**
	 * Matches any character outside 0x00 to 0x7f.
	 */
	private final static Pattern NON_ASCII_REGX = Pattern
			.compile("[^\\x00-\\x7f]");

	private String getUserAgent() {
		// Each non-ASCII character in the build display string becomes one "?", so the header
		// value stays ASCII.
		String userAgentDisplay = NON_ASCII_REGX.matcher(Build.DISPLAY)
				.replaceAll("?");

		return String.format(
				"tower.im android client/%s (Android %s; %s %s; %s)",
				H.getVersion(), Build.VERSION.RELEASE, Build.BRAND,
				Build.DEVICE, userAgentDisplay);
	}

}
