/*
 * A WebView set up with JavaScript, DOM storage, a database and caching. It registers itself as
 * the page object AndroidBridge, so scripts can call its @JavascriptInterface methods. Page
 * finishes, load errors, and the loginComplete and selectTeam calls are forwarded to the CallBack
 * given to setCallBack. showHUD and hideHUD use the activity from setActivity, so that must be set
 * first. The last started or loaded address is kept in url for getStackInfo.
 */
package im.tower.android.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import im.tower.android.CustomToast;
import im.tower.android.H;
import im.tower.android.R;
import im.tower.android.TowerApplication;
import im.tower.android.push.PushManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class TowerWebView extends WebView {
	/**
	 * Matches any character outside 7-bit ASCII; getUserAgent replaces each match with "?".
	 */
	private static final Pattern NON_ASCII_REGX = Pattern.compile("[^\\x00-\\x7f]");
	
	
	protected static final String[] METHODS = { "showHUD", "hideHUD", "getVersion",
			"checkApiAvailability", "loginComplete", "selectTeam", "setBadgeNumber", 
			"getStackInfo", "pageLoaded", "showAttachment", "registerPush","unregisterPush"};
	private static final String TAG = "TowerWebView";
	/**
	 * Set by both loadUrl overloads and by onPageStarted, so redirects and link clicks are tracked
	 * too.
	 */
	private String url;
	/**
	 * Null until setActivity is called; showHUD and hideHUD pass it to CustomToast.
	 */
	private Activity context;
	private CallBack mCallBack;
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public TowerWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		WebSettings webViewSettings = this.getSettings();
		webViewSettings.setJavaScriptEnabled(true);
		webViewSettings.setDomStorageEnabled(true);
		webViewSettings.setSavePassword(false);
		webViewSettings.setSaveFormData(false);
		webViewSettings.setDatabaseEnabled(true);
		webViewSettings.setAllowFileAccess(true);
		webViewSettings.setAppCacheEnabled(true);
		// A cached copy is used even when expired, and the network is used only when no copy
		// exists.
		webViewSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		
		webViewSettings.setAppCachePath(TowerApplication.getInstance().getCacheDir().getAbsolutePath());

		// Exposes every @JavascriptInterface method of this view to page scripts as
		// window.AndroidBridge.
		this.addJavascriptInterface(this, "AndroidBridge");
		this.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// The bundled error page replaces the failed load, and onPageFinished is still
				// signalled, so failed loads end like successful ones.
				view.loadUrl("file:///android_asset/error_login.html");
				if(mCallBack != null)
					mCallBack.onPageFinished();

			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				TowerWebView.this.url = url;
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Flushes in-memory cookies to storage after every finished page.
				CookieSyncManager.getInstance().sync();
				if(mCallBack != null)
					mCallBack.onPageFinished();
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Pages outside the service open in another app, away from the bridge.
				if (url.startsWith(H.getHost()))
					return false;
				try {
					// If no app can open the address, the exception is swallowed, yet true is
					// still returned, so the WebView does not navigate either.
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
				}
				return true;
			}
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				return super.shouldInterceptRequest(view, url);
			}
			
		});
		this.setWebChromeClient(new WebChromeClient() {
			 @Override
	        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
	            // Returning true marks every console message as handled, so none reaches the
	            // default log.
	            return true;
	        }
		});
		
		// setWebContentsDebuggingEnabled exists only from KitKat on, and it is switched on only
		// when H.isDev() returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if(H.isDev())
			this.setWebContentsDebuggingEnabled(true);			
		}
	}

	@Override
	public void loadUrl(String url) {
		this.url = url;
		// With H.hasUser() true, the load goes through the two-argument overload with headers from
		// H.getHeader(url).
		if (H.hasUser()) {
			HashMap<String, String> headers = H
					.getHeader(url);
			loadUrl(url, headers);
		} else {
			super.loadUrl(url);
		}
	}
	
	@Override
	public void loadUrl(String url, Map<String, String> header) {
		this.url = url;
		super.loadUrl(url, header);
	}
	
	public void setActivity(Activity activity) {
		this.context = activity;
	}
	
	public void setCallBack(CallBack callback) {
		this.mCallBack = callback;
	}
	
	/**
	 * 登录完成后应该回调这个方法
	 * @param info
	 */
	@JavascriptInterface
	public void loginComplete(String info){
		if(mCallBack != null)
			mCallBack.loginComplete(info);
	}
	
	@JavascriptInterface
	public void selectTeam(String info){
		if(mCallBack != null)
			mCallBack.selectTeam(info);
	}
	
	@JavascriptInterface
	public boolean checkApiAvailability(String name) {
		// Exact, case-sensitive match: "showHUD" gives true, "showhud" false.
		return Arrays.asList(METHODS).contains(name);
	}
	
	@JavascriptInterface
	public String getVersion() {
		return H.getVersion();
	}
	
	@JavascriptInterface
	public void showHUD(String jString) {
		// Expects JSON such as {"type":"error","message":"x"}. A missing "type" throws
		// JSONException, which is logged. An explicit message wins; otherwise "loading" uses the
		// loading string and other types use an empty text. An unknown type shows a notice, so
		// {"type":"error"} shows a failure toast with no text.
		try {
			JSONObject args = new JSONObject(jString);
			String subtype = args.getString("type");
			final String message;
			if (!args.isNull("message")) {
				message = args.getString("message");
			} else if ("loading".equals(subtype)) {
				message = context.getString(R.string.loading);
			} else {
				message = "";
			}
			if ("loading".equals(subtype)) {
				CustomToast.showDoing(context, message);
			} else if ("success".equals(subtype)) {
				CustomToast.showSuccess(context, message);
			} else if ("error".equals(subtype)) {
				CustomToast.showFailure(context, message);
			} else {
				CustomToast.showNotice(context, message);
			}
		} catch (JSONException e1) {
			Log.e("-w-", "JsInterface#showHUD failed due to invalid JSON", e1);
		} catch (Exception e2){
			Log.e("-w-", "Exception in showHUD", e2);
		}
	}

	@JavascriptInterface
	public void hideHUD() {
		try{
			CustomToast.hideAll(context);
		}catch (Exception e) {
			Log.e("-w-", "Exception in hideHUD", e);
		}
	}
	
	@JavascriptInterface
	public void pageLoaded() {
	}
	
	@JavascriptInterface
	public void setBadgeNumber(int count) {
	}
	
	@JavascriptInterface
	public String getStackInfo() {
		// For url "/a" this returns __JSON__{"menu":null,"url":"/a"}; the menu is always null.
		String stackinfo = "__JSON__{\"menu\":null,\"url\":\"" + this.url + "\"}";
		return stackinfo;
	}

	
	@JavascriptInterface
	public void showAttachment(String jString) {
		try {
			JSONObject args = new JSONObject(jString);
			String name = args.getString("name");
			String uri = args.getString("url");
			// Anything not starting with "http" counts as relative: "/files/a" becomes H.getHost()
			// followed by "/files/a".
			if (!uri.startsWith("http")) {
				uri = H.getHost() + uri;
			}
			// Only the first match is replaced: "?version=ab1&x=2" becomes "?1=1&x=2".
			uri = uri.replaceFirst("version=\\w+", "1=1");
			String mime=args.getString("type");
			// A missing name, url or type throws before this line, so nothing is downloaded and
			// the trace is printed.
			H.download(uri, name, mime);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	@JavascriptInterface
	public void registerPush(String jString){
		// resume runs before register on each call.
		PushManager.getInstance().resume();
		PushManager.getInstance().register(jString, null);
	}
	
	@JavascriptInterface
	public void unregisterPush(String jString){
		PushManager.getInstance().unregister(jString);
	}



	public static String getMobileAppPath(String path) {
		// No separator is added after "/mobile_app/": path "home" yields H.getHost() +
		// "/mobile_app/home".
		return H.getHost() + "/mobile_app/"
				+ path;
	}

	public static String getUserAgent() {
		// Only Build.DISPLAY is filtered; the version, release, brand and device are inserted
		// unchanged.
		String display = NON_ASCII_REGX.matcher(Build.DISPLAY).replaceAll("?");
		String USER_AGENT = String.format("tower.im android client/%s (Android %s; %s %s; %s)",
				H.getVersion(), Build.VERSION.RELEASE, Build.BRAND, Build.DEVICE,
				display);
		return USER_AGENT;
	}
	
	/**
	 * loginComplete and selectTeam receive the page's string unparsed; onPageFinished fires for
	 * both finished and failed loads.
	 */
	public interface CallBack {
		/**
		 * 页面加载完成后会被回调
		 */
		public void onPageFinished();
		/**
		 * 登录完成后会被回调
		 * @param json
		 */
		public void loginComplete(String json);
		public void selectTeam(String json);
		
	}
}
