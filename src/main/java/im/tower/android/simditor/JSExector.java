/*
 * Runs JavaScript in a WebView, picking the path by Android version. From KitKat on it calls
 * evaluateJavascript directly. On older versions the constructor uses reflection to reach the
 * WebView's internal core object, build one of its GetUrlData objects, and look up the event hub's
 * sendMessage method and its LOAD_URL code. exec then sends the script through that hub, and falls
 * back to loadUrl when setup failed or sending throws.
 */
package im.tower.android.simditor;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Message;
import android.webkit.WebView;

import im.tower.android.util.LOG;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class JSExector {
	private static final String TAG = "JSExector";
	
	private WebView webview;
	/**
	 * These stay null if reflection fails before they are reached; exec uses the hub path only
	 * when data, mEventHub and sendMessage are all set.
	 */
	private Object mEventHub = null;
	/**
	 * One GetUrlData instance is reused for every call, with its mUrl field overwritten each time.
	 */
	private Object data = null;
	private Method sendMessage = null;
	private int what;
	
	public JSExector(WebView webview) {
		this.webview = webview;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				initSDK16(webview);
			} else {
				initSDK14(webview);
			}
		}
	}

	@SuppressLint("NewApi")
	public boolean exec(String jscode) {
		// Returns true for the evaluateJavascript and event-hub paths, and false when it falls
		// back to loadUrl.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webview.evaluateJavascript(jscode, null);
			return true;
		}
		// Both older paths take a URL, so the script gets a "javascript:" prefix unless it already
		// has one.
		if (!jscode.startsWith("javascript:")) {
			jscode = "javascript:" + jscode;
		}
		if (data != null && mEventHub != null && sendMessage != null) {
			try {
				Field mUrl = data.getClass().getDeclaredField("mUrl");
				mUrl.setAccessible(true);
				mUrl.set(data, jscode);
				sendMessage.invoke(mEventHub, Message.obtain(null, what, data));
				return true;
			} catch (Throwable e) {
				e.printStackTrace();
				LOG.e(TAG, "JSExector invoke sendMessage error");
			}
		}else{
			LOG.e(TAG, "JSExector exec " + jscode + " error");
		}
		webview.loadUrl(jscode);
		return false;
	}

	private void initSDK14(WebView webview) {
		try {
			// Reads mWebViewCore straight from WebView; initSDK16 differs only in reaching it
			// through the mProvider field first.
			Field f = WebView.class.getDeclaredField("mWebViewCore");
			f.setAccessible(true);
			Object webviewcore = f.get(webview);
			if (webviewcore == null)
				return;
			Class<?>[] innerClasses = webviewcore.getClass()
					.getDeclaredClasses();
			Class<?> getUrlData = null;
			for (Class<?> cls : innerClasses) {
				if (cls.getName().endsWith("GetUrlData")) {
					getUrlData = cls;
					break;
				}
			}
			// If no inner class name ends in GetUrlData, getUrlData is null and this call throws;
			// the catch below swallows every failure.
			Constructor<?> getUrlDataCon = getUrlData.getDeclaredConstructor();
			getUrlDataCon.setAccessible(true);

			data = getUrlDataCon.newInstance();

			Field mEventHubfield = webviewcore.getClass().getDeclaredField(
					"mEventHub");
			mEventHubfield.setAccessible(true);

			mEventHub = mEventHubfield.get(webviewcore);
			
			Field whatfield = mEventHub.getClass().getDeclaredField("LOAD_URL");
			whatfield.setAccessible(true);

			Object whatobj = whatfield.get(mEventHub);
			// Keeps 100 when the LOAD_URL field does not hold an Integer.
			what = 100;
			if(whatobj instanceof Integer)
				what = (Integer) whatobj;

			sendMessage = mEventHub.getClass().getDeclaredMethod("sendMessage",
					Message.class);

			sendMessage.setAccessible(true);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same lookup as initSDK14, after first reading the mProvider field; a null core returns early
	 * and leaves all hub fields unset.
	 */
	private void initSDK16(WebView webview) {
		try {
			Field f = WebView.class.getDeclaredField("mProvider");
			f.setAccessible(true);
			Object webviewprovider = f.get(webview);

			Field f2 = webviewprovider.getClass().getDeclaredField(
					"mWebViewCore");
			f2.setAccessible(true);
			Object webviewcore = f2.get(webviewprovider);

			if (webviewcore == null)
				return;

			Class<?>[] innerClasses = webviewcore.getClass()
					.getDeclaredClasses();
			Class<?> getUrlData = null;
			for (Class<?> cls : innerClasses) {
				if (cls.getName().endsWith("GetUrlData")) {
					getUrlData = cls;
					break;
				}
			}

			Constructor<?> getUrlDataCon = getUrlData.getDeclaredConstructor();
			getUrlDataCon.setAccessible(true);

			data = getUrlDataCon.newInstance();

			Field mEventHubfield = webviewcore.getClass().getDeclaredField(
					"mEventHub");
			mEventHubfield.setAccessible(true);

			mEventHub = mEventHubfield.get(webviewcore);
			
			Field whatfield = mEventHub.getClass().getDeclaredField("LOAD_URL");
			whatfield.setAccessible(true);

			Object whatobj = whatfield.get(mEventHub);
			what = 100;
			if(whatobj instanceof Integer)
				what = (Integer) whatobj;

			sendMessage = mEventHub.getClass().getDeclaredMethod("sendMessage",
					Message.class);

			sendMessage.setAccessible(true);
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

}
