/*
 * Hosts the web sign-in flow and turns its result into stored session state. getUrl picks the
 * launchpad page when switching teams with a stored user, and the sign-in page otherwise. When the
 * page reports success through loginComplete, the JSON payload becomes a User and a Team, the
 * cookies and the trust-computer flag are recorded, and ContainerActivity opens in a fresh task.
 * The loginComplete field tells onDestroy whether the session was established. If it was not,
 * onDestroy passes null to H.setCookie and, unless H.isTrustComputer() is true, removes all web
 * view cookies.
 */
package im.tower.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.umeng.update.UmengUpdateAgent;

import im.tower.android.H;
import im.tower.android.R;
import im.tower.android.TowerApplication;
import im.tower.android.models.Team;
import im.tower.android.models.User;
import im.tower.android.util.LOG;
import im.tower.android.view.TowerWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginMobileActivity extends MobileActivity{
	public static final String TAG = "LoginMobileActivity";

	/**
	 * intent extra: whether coming from a team switch
	 */
	public static final String SWITCH_TEAM = "switch_team";
	/**
	 * Becomes true once a login succeeds or a team switch reuses a stored user; when it is true,
	 * onDestroy skips its cleanup.
	 */
	private boolean loginComplete = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after MobileActivity.onCreate has already called getUrl and started loading the
		// page.
		UmengUpdateAgent.update(TowerApplication.getInstance());//umeng版本更新
	}
	
	/**
	 * init webview url
	 * @return
	 */
	@Override
	protected String getUrl(){
		boolean switch_team =  getIntent().getBooleanExtra(SWITCH_TEAM, false);
		String mobileAppPath;
		// if coming from team switch and a user is stored
		if (switch_team && H.hasUser()) {
			// The team-switch path counts as already logged in, so leaving this screen keeps the
			// existing cookies.
			loginComplete = true;
			
			mobileAppPath = TowerWebView.getMobileAppPath("launchpad");
		} else {
			mobileAppPath = TowerWebView.getMobileAppPath("signin");
		}
		return mobileAppPath;
	}
	
	@Override
	public void loginComplete(String info) {
		try {
			JSONObject object = new JSONObject(info);
			// team and member are both required. If either is missing, getJSONObject throws before
			// loginComplete is set, so onDestroy still runs its cleanup.
			JSONObject teamjson = object.getJSONObject("team");
			JSONObject memberjson = object.getJSONObject("member");

			// Set once both objects exist. A later missing key such as "guid" still throws into
			// the catch block but leaves this flag true.
			loginComplete = true;

			Team team = new Team();
			team.setGuid(teamjson.getString("guid"));
			team.setMemberAvatar(memberjson.getString("avatar"));
			team.setMemberGuid(memberjson.getString("guid"));
			team.setName(teamjson.getString("name"));

			User user = new User();
			user.setNickname(memberjson.getString("nickname"));

			// user is optional; without it, email and guid are stored as empty strings.
			if (object.has("user")) {
				JSONObject userjson = object.getJSONObject("user");
				user.setEmail(userjson.getString("email"));
				user.setGuid(userjson.getString("guid"));
			} else {
				user.setEmail("");
				user.setGuid("");
			}

			H.saveUser(user);

			H.clearCurrentMenu();

			H.setCurrentTeam(team);

			if (object.has("cookies")) {
				String cookie = object.getString("cookies");
				H.setCookie(cookie);
			}

			CookieManager cookieManager = CookieManager.getInstance();
			// getUrl is called again only to name the page whose cookies are read. It re-reads the
			// intent extra and may set loginComplete again.
			String cookieString = cookieManager.getCookie(getUrl());
			//when trust computer, the cookie contains trust_computer
			if(cookieString != null && cookieString.contains("trust_computer")){
				H.setTrustComputer(true);
			} else {
				H.setTrustComputer(false);
			}
			
			Intent intent = new Intent(this, ContainerActivity.class);
			// Clearing the task means Back from ContainerActivity does not return to the web
			// sign-in.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();			
		} catch (JSONException e) {
			LOG.e(TAG, "json exception");
			e.printStackTrace();
			String error = getResources().getString(R.string.error_500);
			
			// The HUD message is a JSON string built by hand around the localized error text.
			mTowerWebView.showHUD("{\"type\":\"error\",\"message\":\"" + error + "\"}");
		}
	}
	
	@Override 
	public void onDestroy() {
		super.onDestroy();
		if (!loginComplete) {
			// not trust computer, then logout
			if (!H.isTrustComputer()) {
				CookieManager.getInstance().removeAllCookie();
				CookieSyncManager.getInstance().sync();
			}
			H.setCookie(null);
		}
	}

}
