/*
 * Exposes native actions to JavaScript running in a WebView. Each @JavascriptInterface method
 * takes plain values or a JSON string, parses it, and passes the result to the hosting Activity,
 * to the IPageFragment or its WebViewUIHelper, or to app-wide singletons such as the cache, the
 * event manager and the push manager. Callbacks into the page are built as strings of the form
 * bridgeHandlers["name"](params) and handed to the fragment or helper, so the page needs a
 * bridgeHandlers object holding each action name it passes. Strings returned to JavaScript that
 * hold JSON go through prefixJsonString. The activity, fragment and context string are shared
 * state set by the constructor and replaceable with init.
 */
package im.tower.android.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.ListView;
import android.widget.ProgressBar;

import im.tower.android.C;
import im.tower.android.CustomToast;
import im.tower.android.H;
import im.tower.android.R;
import im.tower.android.TowerApplication;
import im.tower.android.activities.LoginMobileActivity;
import im.tower.android.imageviewer.GalleryActivity;
import im.tower.android.models.MoreMenuItem;
import im.tower.android.models.Team;
import im.tower.android.models.User;
import im.tower.android.push.PushManager;
import im.tower.android.select.SelectActivity;
import im.tower.android.select.SelectTodolistActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsInterface {
    protected static final String WEBVIEW_CONTEXT = "webview_context";
    /**
     * Used both as the local storage key written by setAppVersion and as the key under which
     * getContext reports that stored value to the page.
     */
    protected static final String WEB_APP_VER_KEY = "appVersion";

    protected Activity mActivity;
    protected IPageFragment mFragment;
    /**
     * Text of a JSON object, or null or empty; getContext parses it as the base object that user
     * and version data are added to.
     */
    protected String  mContextString;

    public JsInterface(Activity activity, IPageFragment fragment, String contextString) {
        mActivity = activity;
        mFragment = fragment;
        mContextString = contextString;
    }

    /**
     * Replaces all three bindings in place, so later JavaScript calls on this same instance reach
     * the new activity and fragment.
     */
    public void init(Activity activity, IPageFragment fragment, String contextString) {
        this.mActivity = activity;
        this.mFragment = fragment;
        this.mContextString = contextString;
    }

	@JavascriptInterface
	public void log(String message) {
	}
	
	/**
	 * Overload for JavaScript calls made without an argument; forwards null to the one-argument
	 * version.
	 */
	@JavascriptInterface
	public void log() {
		this.log(null);
	}
	
    @JavascriptInterface
    public void logout() {
        H.clearUser();
        Intent intent = new Intent(this.mActivity, LoginMobileActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity of the current task before the
        // login screen starts, so Back cannot return to the pages of the signed-out session.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.mActivity.startActivity(intent);
    }

    /**
     * Unlike logout, sets no task flags, so the current activities stay beneath the login screen;
     * the switch_team extra is set to true for the started activity.
     */
    @JavascriptInterface
    public void switchTeam() {
        Intent intent = new Intent(this.mActivity, LoginMobileActivity.class);
        intent.putExtra("switch_team", true);
        this.mActivity.startActivity(intent);
    }

    /**
     * Builds the page context as JSON. It starts from mContextString, adds a user object and two
     * version fields, and returns the prefixed text. If any step throws, the error is logged and
     * "__JSON__{}" is returned instead. For example, a context string {"id":7} gives __JSON__
     * followed by an object holding id 7, user, appVersion and apiVersion "v2".
     */
    @JavascriptInterface
    public String getContext() {
        try {
    		JSONObject context;
    		// A null or empty context string starts from an empty object; a non-empty string that
    		// is not a JSON object throws JSONException and leads to the "{}" fallback.
    		if (mContextString != null && mContextString.length() > 0) {
	    		context = new JSONObject(mContextString);
    		} else {
	    		context = new JSONObject();
    		}
    	
	    	User user = H.getUser(); 
	    	JSONObject userInf = new JSONObject();
	    	userInf.put("nickname", user.getNickname());
	    	userInf.put("email", user.getEmail());

	    	JSONObject teamInf = new JSONObject();
	    	Team team = H.getCurrentTeam();
	    	teamInf.put("guid", team.getGuid());
	    	teamInf.put("name", team.getName());
	    	userInf.put("currentTeam", teamInf);
	    	// The user's guid and avatar are taken from the current team's member data, not from
	    	// the User object.
	    	userInf.put("guid", team.getMemberGuid());
	    	userInf.put("avatar", team.getMemberAvatar());

	    	context.put("user", userInf);
	        // Falls back to an empty string when setAppVersion has never stored a value.
	        context.put(WEB_APP_VER_KEY, H.getLocalStorage().getString(WEB_APP_VER_KEY, ""));
	        context.put("apiVersion", "v2");
	        return prefixJsonString(context.toString());
        } catch (JSONException e) {
			Log.e("-w-", "JsInterface#getContext failed due to invalid JSON", e);
		} catch (Exception err) {
			Log.e("-w-", "Exception in getContext", err);
		}
        // Reached only after one of the catch blocks above has logged a failure.
        return prefixJsonString("{}");
    }

    /**
     * Expects {"url": ..., "title"?: ..., "context"?: {...}}. A missing url throws JSONException,
     * and nothing is pushed. Title and context are added only when present and not null. The
     * context must be a JSON object, and it is stored as its string form under "context".
     */
    @JavascriptInterface
    public void pushStack(String jString) {
        try {
            JSONObject args = new JSONObject(jString);
            Bundle pageArgs = new Bundle();
            if (!args.isNull("title")) {
                pageArgs.putString("title", args.getString("title"));
            }
            // The page's url is stored under the key "path", which is the key the pushed page
            // arguments use.
            pageArgs.putString("path", args.getString("url"));
            if (!args.isNull("context")) {
                pageArgs.putString("context", args.getJSONObject("context").toString());
            }
            mFragment.getWebViewUIHelper().push(pageArgs);
        } catch (JSONException e) {
			Log.e("-w-", "JsInterface#pushStack failed due to invalid JSON", e);
		} catch (Exception err) {
			Log.e("-w-", "Exception in pushStack", err);
		}
    }

    @JavascriptInterface
    public void popStack() {
        mFragment.getWebViewUIHelper().pop();
    }

    /**
     * Pops with a callback into the previous page. The action name is passed through
     * JSONObject.quote, so quotes in it are escaped into a valid JavaScript string literal. For
     * example, {"action":"saved","params":{"id":3}} gives bridgeHandlers["saved"]({"id":3}), and
     * without params it gives bridgeHandlers["saved"]().
     */
    @JavascriptInterface
    public void popStack(String jString) {
        try {
            JSONObject args = new JSONObject(jString);
            String js;
            if (args.isNull("params")) {
                js = "bridgeHandlers[" + JSONObject.quote(args.getString("action")) + "]()";            	            
            } else {
            	js = "bridgeHandlers[" + JSONObject.quote(args.getString("action")) + "]("
                    + args.getJSONObject("params").toString() + ")";
            }
            
            // When H.isTwoFactorAuth returns true for this fragment's arguments, dismiss runs
            // instead, and the callback string just built is not used.
            if (H.isTwoFactorAuth(mFragment.getArguments())) {
            	dismiss();
            } else {
            	mFragment.getWebViewUIHelper().pop(js);
            }
        } catch (JSONException e) {
			Log.e("-w-", "JsInterface#popStack failed due to invalid JSON", e);
		}
    }

    @JavascriptInterface
    public String getCache(String key) {
        // Returns the raw value stored by setCache under this key; the value gets no __JSON__
        // prefix.
        return TowerApplication.getCache().get(key);
    }
    
    /**
     * Expects {"key": ..., "value": ...}. Both keys are required, and a missing one is logged as
     * invalid JSON without storing anything.
     */
    @JavascriptInterface
    public void setCache(String jString) {
        try {
            JSONObject args = new JSONObject(jString);
            TowerApplication.getCache().put(args.getString("key"), args.getString("value"));
        } catch (JSONException e) {
			Log.e("-w-", "JsInterface#setCache failed due to invalid JSON", e);
		}
    }

    @JavascriptInterface
    public void clearCache() {
        TowerApplication.getCache().evictAll();
    }

    @JavascriptInterface
    public void addPullToRefresh() {
        // Fragment errors are caught and logged here, as in the refresh methods below, so an
        // exception does not travel back into the JavaScript call.
        try {
            this.mFragment.enablePullToRefresh();
        } catch (Exception err) {
			Log.e("-w-", "Exception in addPullToRefresh", err);
		}    	
    }

    @JavascriptInterface
    public void startRefresh() {
        try {
            this.mFragment.startRefresh();
        } catch (Exception err) {
			Log.e("-w-", "Exception in startRefresh", err);
		}
    }

    @JavascriptInterface
    public void stopRefresh() {
        try {
            this.mFragment.stopRefresh();
        } catch (Exception err) {
			Log.e("-w-", "Exception in stopRefresh", err);
		}
    }

    /**
     * The JSON string is handed unparsed to GalleryActivity as an extra, so its format is checked
     * only there.
     */
    @JavascriptInterface
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showImages(String jString) {
        try {
            Intent intent = new Intent(this.mActivity, GalleryActivity.class);
            intent.putExtra("extra_json_string", jString);
            // makeCustomAnimation and startActivity(Intent, Bundle) exist only from API 16. Older
            // devices start the gallery with the default transition, which is why @TargetApi sits
            // on the method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Bundle options = ActivityOptions.makeCustomAnimation(
                this.mActivity, R.anim.slide_in, R.anim.static_200).toBundle();
                this.mActivity.startActivity(intent, options);
            } else {
                this.mActivity.startActivity(intent);
            }
        } catch (Exception err) {
			Log.e("-w-", "Exception in showImages", err);
		}
    }

    /**
     * Request code 2 sends the selection result to the hosting Activity's onActivityResult and not
     * back to this method. selectOptions uses the same code and differs only by allowing multiple
     * choice.
     */
    @JavascriptInterface
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void selectOption(String jString) {
        try {
            Intent intent = new Intent(this.mActivity, SelectActivity.class);
            intent.putExtra("extra_json_string", jString);
            intent.putExtra("choice_mode", ListView.CHOICE_MODE_SINGLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Bundle options = ActivityOptions.makeCustomAnimation(
                this.mActivity, R.anim.slide_up, R.anim.static_300).toBundle();
                this.mActivity.startActivityForResult(intent, 2, options);
            } else {
                this.mActivity.startActivityForResult(intent, 2);
            }
        } catch (Exception err) {
			Log.e("-w-", "Exception in selectOption", err);
		}
    }

    @JavascriptInterface
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void selectOptions(String jString) {
        try {
            Intent intent = new Intent(this.mActivity, SelectActivity.class);
            intent.putExtra("extra_json_string", jString);
            intent.putExtra("choice_mode", ListView.CHOICE_MODE_MULTIPLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Bundle options = ActivityOptions.makeCustomAnimation(
                this.mActivity, R.anim.slide_up, R.anim.static_300).toBundle();
                this.mActivity.startActivityForResult(intent, 2, options);
            } else {
                this.mActivity.startActivityForResult(intent, 2);
            }
        } catch (Exception err) {
			Log.e("-w-", "Exception in selectOptions", err);
		}
    }
    
    @JavascriptInterface
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void selectTodolist(String jString) {
        try {
            Intent intent = new Intent(this.mActivity, SelectTodolistActivity.class);
            intent.putExtra("extra_json_string", jString);
            intent.putExtra("choice_mode", ListView.CHOICE_MODE_SINGLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Bundle options = ActivityOptions.makeCustomAnimation(
                this.mActivity, R.anim.slide_up, R.anim.static_300).toBundle();
                this.mActivity.startActivityForResult(intent, 3, options);
            } else {
                this.mActivity.startActivityForResult(intent, 3);
            }
        } catch (Exception err) {
			Log.e("-w-", "Exception in selectOption", err);
		}
    }

    @JavascriptInterface
    public void selectDueDate(long timestamp) {
        // Calls the same picker as selectDateTime, with the type fixed to "default".
        mFragment.showDateTimePicker(timestamp, "default");
    }
    
    /**
     * Expects {"type": ..., "timestamp": ...}. Both keys are required, and the picker is not shown
     * when either is missing.
     */
    @JavascriptInterface
    public void selectDateTime(String jString) {
        try {
            JSONObject args = new JSONObject(jString);
            String type = args.getString("type");
            long timestamp = args.getLong("timestamp");
            mFragment.showDateTimePicker(timestamp, type);
        } catch (JSONException  e) {
			Log.e("-w-", "JsInterface#selectDateTime failed due to invalid JSON", e);
		}
    }
    
    
	@JavascriptInterface
    public void setBadgeNumber(int number) {
    	// Only a count of zero has an effect, clearing the notification; any other number is
    	// ignored.
    	if (number == 0) {
            mFragment.getWebViewUIHelper().clearNotification();    		
    	}
    }

    /**
     * Rewrites the "action" field from a handler name into a JavaScript call before the fragment
     * gets the object; all other fields pass through unchanged. For example,
     * {"name":"save","action":"onSave"} reaches setRightButton with action
     * bridgeHandlers["onSave"]().
     */
    @JavascriptInterface
    public void addRightButton(String jString) {
        try {
            JSONObject args = new JSONObject(jString);
            String action = "bridgeHandlers[" + JSONObject.quote(args.getString("action")) + "]()";
            args.put("action", action);
            mFragment.setRightButton(args);
        } catch (JSONException e) {
			Log.e("-w-", "JsInterface#addRightButton failed due to invalid JSON", e);
		} catch (Exception err) {
			Log.e("-w-", "Exception in addRightButton", err);
		}
    }

    /**
     * Takes a JSON array of button objects. An element named "more" configures the fragment's menu
     * from resource data, and every other element goes to addRightButton. addRightButton catches
     * its own errors, so a bad element there does not stop the loop. A missing "name" or a missing
     * res_* key here throws, which skips the remaining elements but keeps the earlier ones.
     */
    @JavascriptInterface
    public void addRightButtons(String jString) {
        try {
            JSONArray jsonAry = new JSONArray(jString);
            for (int i=0; i < jsonAry.length(); i++) {
                JSONObject jsonObj = jsonAry.getJSONObject(i);
                if (jsonObj.getString("name").equals("more")) {
                	Bundle res = new Bundle();
                	// All four res_* keys are required for a "more" element.
                	res.putString("res_guid", jsonObj.getString("res_guid"));
                	res.putString("res_type_plural", jsonObj.getString("res_type_plural"));
                	res.putBoolean("res_deletable", jsonObj.getBoolean("res_deletable"));
                	res.putBoolean("res_moveable", jsonObj.getBoolean("res_moveable"));
                	mFragment.setupFakeMenu(res);
                } else {
                	addRightButton(jsonObj.toString());                	
                }
            }
        } catch (JSONException e) {
			Log.e("-w-", "JsInterface#addRightButtons failed due to invalid JSON", e);
		} catch (Exception err) {
			Log.e("-w-", "Exception in addRightButtons", err);
		}
    }

    @JavascriptInterface
    public void setRightButtonEnabled(boolean enabled) {
        try {
            mFragment.setRightButtonEnabled(enabled);
        } catch (Exception err) {
			Log.e("-w-", "Exception in setRightButtonEnabled", err);
		}
    }

    /**
     * Decodes every element before calling setupMoreMenu, so one element that fails to decode
     * drops the whole menu, while an empty array passes an empty list.
     */
    @JavascriptInterface
    public void addMoreButton(String jString) {
        try {
            JSONArray jsonAry = new JSONArray(jString);
            int count = jsonAry.length();
            ArrayList<MoreMenuItem> mItems = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                mItems.add(MoreMenuItem.DecodeFromJson(jsonAry.getJSONObject(i)));
            }
            mFragment.setupMoreMenu(mItems);
        } catch (JSONException e) {
			Log.e("-w-", "JsInterface#addMoreButton failed due to invalid JSON", e);
		}
    }

    @JavascriptInterface
    public void showLoadingMask(boolean show) {
        try {
            // true shows the mask directly; false calls setProgressDone instead of setting a
            // hidden visibility.
            if (show) {
                mFragment.setLoadingMaskVisibility(ProgressBar.VISIBLE);
            } else {
                mFragment.setProgressDone();
            }
        } catch (Exception err) {
			Log.e("-w-", "Exception in showLoadingMask", err);
		}
    }

    /**
     * Expects {"type": ..., "message"?: ...}, and type is required. Without a message, a "loading"
     * HUD uses the loading string resource and every other type shows an empty message. Types
     * other than loading, success and error fall back to a notice. For example, {"type":"error"}
     * shows a failure toast with no text.
     */
    @JavascriptInterface
    public void showHUD(String jString) {
        try {
            JSONObject args = new JSONObject(jString);
            String subtype = args.getString("type");
            String message;
            if (!args.isNull("message")) {
                message = args.getString("message");
            } else {
                if ("loading".equals(subtype)) {
                    message = this.mActivity.getString(R.string.loading);
                } else {
                    message = "";
                }
            }
            if ("loading".equals(subtype)) {
                CustomToast.showDoing(this.mActivity, message);
            } else if ("success".equals(subtype)) {
                CustomToast.showSuccess(this.mActivity, message);
            } else if ("error".equals(subtype)) {
                CustomToast.showFailure(this.mActivity, message);
            } else {
                CustomToast.showNotice(this.mActivity, message);
            }
        } catch (JSONException e) {
			Log.e("-w-", "JsInterface#showHUD failed due to invalid JSON", e);
		} catch (Exception err) {
			Log.e("-w-", "Exception in showHUD", err);
		}
    }

    @JavascriptInterface
    public void hideHUD() {
        try {
            CustomToast.hideAll(this.mActivity);
        } catch (Exception err) {
			Log.e("-w-", "Exception in hideHUD", err);
		}
    }

    @JavascriptInterface
    public void setAppVersion(String version) {
        // getContext reads this value back under the same key and reports it to the page.
        H.getLocalStorageEditor().putString(JsInterface.WEB_APP_VER_KEY, version).commit();
    }

    /**
     * Expects {"name", "url", "type"}. Text and office files open as a pushed WebView page, and
     * every other file is downloaded.
     */
    @JavascriptInterface
    public void showAttachment(String jString) {
        try {
            // Runs before parsing, so it takes effect even when the arguments turn out to be
            // invalid.
            this.mFragment.clearActiveItem();        	
            JSONObject args = new JSONObject(jString);
            String name = args.getString("name");
            String uri = args.getString("url");
            // Relative URLs get the H.getHost() value in front. "https" URLs also start with
            // "http" and stay as they are.
            if (!uri.startsWith("http")) {
                uri = H.getHost() + uri;
            }
            // Replaces only the first "version=" followed by word characters. For example,
            // /f/a.pdf?version=ab12&x=1 becomes /f/a.pdf?1=1&x=1, which keeps the query string
            // well formed.
            uri = uri.replaceFirst("version=\\w+", "1=1");

            String mime = args.getString("type");

            if (couldMimeTypeDisplayInWebView(mime, name)) {
                Bundle pageArgs = new Bundle();
                pageArgs.putString("title", name);
                pageArgs.putString("path", uri);
                pageArgs.putString("type", mime);
                // Any type that is not text, including files accepted only by their extension, is
                // flagged as an office page.
                if (!mime.startsWith("text/")) {
                    pageArgs.putBoolean("office", true);
                }
                mFragment.getWebViewUIHelper().push(pageArgs);
            } else {
                H.download(uri, name, mime);
            }
        } catch (JSONException e) {
			Log.e("-w-", "JsInterface#showAttachment failed due to invalid JSON", e);
		} catch (Exception err) {
			Log.e("-w-", "Exception in showAttachment", err);
		}
    }

    /**
     * Uses the same URL handling as showAttachment. "audio/" types open in the in-page audio
     * player, and every other type starts VideoPreviewActivity with the URI and MIME type as the
     * intent's data.
     */
    @JavascriptInterface
    public void showMedia(String jString) {
        try {
            this.mFragment.clearActiveItem();        	
            JSONObject args = new JSONObject(jString);
            String name = args.getString("name");
            String uri = args.getString("url");
            if (!uri.startsWith("http")) {
                uri = H.getHost() + uri;
            }
            uri = uri.replaceFirst("version=\\w+", "1=1");
            String  mime = args.getString("type");
            if (mime.startsWith("audio/")) {
                Bundle audioArgs = new Bundle();
                audioArgs.putString("title", name);
                audioArgs.putString("url", uri);
                audioArgs.putString("mime", mime);
                this.mFragment.getWebViewUIHelper().showAudioPlayer(audioArgs);
            } else {
                Intent intent = new Intent(this.mActivity, VideoPreviewActivity.class);
                intent.setDataAndType(Uri.parse(uri), mime);
                intent.putExtra("title", name);
                this.mActivity.startActivity(intent);
            }
        } catch (JSONException e) {
			Log.e("-w-", "JsInterface#showMedia failed due to invalid JSON", e);
		} catch (Exception err) {
			Log.e("-w-", "Exception in showMedia", err);
		}
    }

    /**
     * Prefixes relative URLs like showAttachment, but leaves any version parameter in the URL, and
     * always downloads.
     */
    @JavascriptInterface
    public void downloadAttachment(String jString) {
        try {
            this.mFragment.clearActiveItem();        	
            JSONObject args = new JSONObject(jString);
            String name = args.getString("name");
            String uri = args.getString("url");
            if (!uri.startsWith("http")) {
                uri = H.getHost() + uri;
            }
            String  mime = args.getString("type");
            H.download(uri, name, mime);
        } catch (JSONException e) {
			Log.e("-w-", "JsInterface#downloadAttachment failed due to invalid JSON", e);
		} catch (Exception err) {
			Log.e("-w-", "Exception in downloadAttachment", err);
		}
    }

    @JavascriptInterface
    public void openURL(String url) {
        // ACTION_VIEW lets the system pick whichever installed app handles the URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        this.mActivity.startActivity(intent);
    }

    @JavascriptInterface
    public void openFileChooser19() {
        try {
            this.mFragment.openFileChooser19();
        } catch (Exception err) {
			Log.e("-w-", "Exception in openFileChooser19", err);
		}
    }

    @JavascriptInterface
    public String getVersion() {
        return H.getVersion();
    }

    @JavascriptInterface
    public boolean checkApiAvailability(String api) {
        boolean available = false;
        if (!api.equals("openFileChooser19")) {
            for (Method method : this.getClass().getMethods()) {
                if (method.getName().equals(api)) {
                    return true;
                }
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
                && Build.VERSION.RELEASE.equals("4.4.2")
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            available = true;
        }
        return available;
    }

    @JavascriptInterface
    public void dismiss() {
    	// A "pre_bundle" parcelable in the fragment arguments selects popAndReload with that
    	// bundle; without it, the helper pops and refreshes.
    	Bundle pre = mFragment.getArguments().getParcelable("pre_bundle");
    	if (pre != null) {
    		mFragment.getWebViewUIHelper().popAndReload(pre);
    	} else {
    		mFragment.getWebViewUIHelper().popAndRefresh();
    	}
    }
    
    /**
     * Expects {"message", "okAction", "cancelAction"}, all required. Both callback strings are
     * built before the dialog appears, so a missing key means no dialog is shown. Each button runs
     * its callback through the fragment when tapped, and closing the dialog without a button runs
     * neither one.
     */
    @JavascriptInterface
    public void showConfirm(String jString) {
        try {
            JSONObject args = new JSONObject(jString);
            String message = args.getString("message");
            final String okAction =
                    "bridgeHandlers[" + JSONObject.quote(args.getString("okAction")) + "]()";
            final String cancelAction = "bridgeHandlers[" + JSONObject.quote(args.getString("cancelAction"))
                    + "]()";
            new AlertDialog.Builder(this.mActivity).setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mFragment.executJs(okAction);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mFragment.executJs(cancelAction);
                    }
                }).show();
        } catch (JSONException e) {
			Log.e("-w-", "JsInterface#showConfirm failed due to invalid JSON", e);
		}
    }

    @JavascriptInterface
    public void registerEvent(String jString) {
        try {
            JSONObject args = new JSONObject(jString);
            String name = args.getString("name");
            String action = args.getString("action");
            // The pair is recorded with this fragment, so the action is tied to the page that
            // registered it.
            WebViewEventManager.getInstance().registerEvent(name, action, this.mFragment);
        } catch (JSONException e) {
			Log.e("-w-", "JsInterface#registerEvent failed due to invalid JSON", e);
		}
    }

    /**
     * Expects {"name", "params"}. Both keys are required, and the event manager receives params as
     * a string.
     */
    @JavascriptInterface
    public void triggerEvent(String jString) {
        try {
            JSONObject args = new JSONObject(jString);
            String name = args.getString("name");
            String params = args.getString("params");
            WebViewEventManager.getInstance().triggerEvent(name, params);
        } catch (JSONException e) {
			Log.e("-w-", "JsInterface#triggerEvent failed due to invalid JSON", e);
		}
    }

    /**
     * Expects {"menu": ..., "stack": [{"url", "title"?, "context"?}, ...]}. Every page Bundle gets
     * the same slide_menu value, its url under "path", and a title that is empty when the key is
     * absent. The whole list is opened in one call, so one bad element aborts the entire stack.
     */
    @JavascriptInterface
    public void openStack(String jString) {
        try {
            JSONObject args = new JSONObject(jString);
            String menu = args.getString("menu");
            JSONArray stack = args.getJSONArray("stack");
            int count = stack.length();
            ArrayList<Bundle> stacks = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                Bundle pageArgs = new Bundle();
                JSONObject object = stack.getJSONObject(i);
                pageArgs.putString("slide_menu", menu);
                pageArgs.putString("path", object.getString("url"));
                String title = object.has("title") ? object.getString("title") : "";
                pageArgs.putString("title", title);
                if (!object.isNull("context")) {
                    pageArgs.putString("context", object.getJSONObject("context").toString());
                }
                stacks.add(pageArgs);
            }
            mFragment.getWebViewUIHelper().openStack(stacks);
        } catch (JSONException e) {
			Log.e("-w-", "JsInterface#openStack failed due to invalid JSON", e);
		}

    }

    @JavascriptInterface
    public void setCsrfToken(String token) {
        mFragment.getWebViewUIHelper().setCsrfToken(token);
    }

    @JavascriptInterface
    public void pageLoaded() {
        mFragment.pageLoaded();
    }

    @JavascriptInterface
    public String getStackInfo() {
        // An empty or null stack description comes back as null rather than as a prefixed string.
        return prefixJsonString(mFragment.getWebViewUIHelper().getStackInfo());
    }

    @JavascriptInterface
    public void setTitle(String title) {
        mFragment.setTitle(title);
    }

    @JavascriptInterface
    public void hideRightButton() {
        mFragment.hideRightButton();
    }

    /**
     * Accepts two shapes. Text containing "buttons" is parsed as a full toolbar object. Anything
     * else is parsed as a bare button array and wrapped, so ["bold","italic"] becomes
     * {"id":"toolbar","buttons":["bold","italic"]}. The choice is a substring test on the raw
     * text, not a look at the parsed structure.
     */
    @JavascriptInterface
    public void showSimditorToolbar(String jString) {
        try {
            JSONObject args;
            if (jString.contains("buttons")) {
                args = new JSONObject(jString);
            } else {    	        	
                args = new JSONObject();
                JSONArray array = new JSONArray(jString);
                args.putOpt("id", "toolbar");
                args.putOpt("buttons", array);
            }
            mFragment.showSimditorToolbar(args);
        } catch (JSONException e) {
			Log.e("-w-", "JsInterface#showSimditorToolbar failed due to invalid JSON", e);
		}
    }

    @JavascriptInterface
    public void dismissSimditorToolbar() {
        mFragment.dismissSimditorToolbar();
    }

    @JavascriptInterface
    public void updateSimditorButton(String jString) {
        try {
            JSONObject args = new JSONObject(jString);
            mFragment.updateSimditorButton(args);
        } catch (JSONException e) {
			Log.e("-w-", "JsInterface#updateSimditorButton failed due to invalid JSON", e);
		}
    }

    @JavascriptInterface
    public void registerPush(String guid) {
        // resume is called on the push manager before register, and the second register argument
        // is null.
        PushManager.getInstance().resume();
        PushManager.getInstance().register(guid, null);
    }

    @JavascriptInterface
    public void unregisterPush(String deviceId) {
        PushManager.getInstance().unregister(deviceId);
    }

    /**
     * Returns early when H.hasCurrentTeam() is false. When the guid in the arguments differs from
     * the current team's, it writes the new guid and name into the current Team object and passes
     * the result of H.getStoredTeam to H.setCurrentTeam. A matching guid changes nothing, even if
     * the name differs; for example, current guid "a1" with {"guid":"a1","name":"New"} keeps the
     * old name.
     */
    @JavascriptInterface
    public void switchTeamInBackground(String jString) {
        if (!H.hasCurrentTeam()) {
            return;
        }
        try {
            JSONObject args = new JSONObject(jString);
            
            Team team = H.getCurrentTeam();
            String guid = team.getGuid();
            String new_guid = args.getString("guid");
            String new_name = args.getString("name");

            if (!guid.equals(new_guid)) {
            	team.setGuid(new_guid);
            	team.setName(new_name);
            	H.setCurrentTeam(H.getStoredTeam(team));
            }
        } catch (JSONException e) {
			Log.e("-w-", "JsInterface#switchTeamInBackground failed due to invalid JSON", e);
		}
    }

    @JavascriptInterface
    public void savePage(String html) {
    	 // The cache key is the absolute form of the fragment's current path, so the saved HTML is
    	 // looked up by page address.
    	 String uri = mFragment.getAbsoluteUri(mFragment.getPath());
    	 TowerWebViewCache.getInstance().saveCache(uri, html);    	
    }

    /**
     * Returns null for null or empty input; any other text gets the __JSON__ marker in front, so
     * "{}" becomes "__JSON__{}".
     */
    protected String prefixJsonString(String string) {
        if (string == null || string.length() == 0) {
            return null;
        } else {
            return "__JSON__" + string;
        }
    }

    protected boolean couldMimeTypeDisplayInWebView(String mime, String name) {
        boolean result = mime.startsWith("text/")
                || Arrays.asList(C.MS_OFFICE_MIMES).contains(mime);
        if (!result) {
            // fall back to the file extension
            int lastDot = name.lastIndexOf(".");
            int lastDotLatter = name.length();
            String ext = null;
            // lastDot > 0 skips names with no dot and names whose only dot is the first character,
            // such as ".profile", so these are never matched by extension.
            if (lastDot > 0) {
                ext = name.substring(lastDot, lastDotLatter);
            }

            if (ext != null) {
                result = Arrays.asList(C.MS_OFFICE_TYPE).contains(ext);
            }
        }
        return result;
    }


}
