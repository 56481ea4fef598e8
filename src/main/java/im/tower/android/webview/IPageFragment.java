/*
 * Hosts one server page or attachment in a WebView and connects native code with the page's
 * JavaScript. A page is reached by exposing a JsInterface object and by evaluating JavaScript
 * strings in the page. Subclasses supply the widgets through the abstract methods. This class
 * drives loading, progress, pull-to-refresh, the notification red dot and file-upload callbacks.
 * Load phases are timed from onAttach, then to the HTML load, then to onPageFinished, then to
 * setProgressDone, and each phase is reported as a MobclickAgent analytics event. Notification
 * state comes from a LocalStorage flag and from local broadcasts, which are registered in onResume
 * and unregistered in onPause.
 */
package im.tower.android.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TimingLogger;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import im.tower.android.BottomToast;
import im.tower.android.H;
import im.tower.android.IWebViewUIHelper;
import im.tower.android.R;
import im.tower.android.TowerApplication;
import im.tower.android.fragment.TowerDatePickerFragment;
import im.tower.android.models.MoreMenuItem;
import im.tower.android.models.Team;
import im.tower.android.push.PushManager;
import im.tower.android.util.LOG;
import im.tower.android.util.LocalStorage;
import im.tower.android.view.TowerWebView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Almost every getter reads getArguments() without a null check, so a subclass instance must
 * receive an arguments Bundle before it is attached and loaded, or those getters throw
 * NullPointerException.
 */
public abstract class IPageFragment extends Fragment {

    protected static final String TAG = "IPageFragment";
    /**
     * getAbsoluteUri puts this prefix in front of relative page paths that are not attachments,
     * and it strips a duplicate copy of it first.
     */
    protected static final String VIEW_PATH = "/mobile_app/";
    /**
     * Name under which the JsInterface is exposed to page scripts; the csrf script in
     * setupUploadBroacastReceiver reaches it as window.AndroidBridge.
     */
    protected static final String JS_INTERFACE_NAME = "AndroidBridge";

    /**
     * Millisecond timestamps for the load phases; a value of 0 means the phase is not pending, and
     * onPageFinished and setProgressDone report only while the stored value is positive.
     */
    private long mEvtFragmentInitStart = 0;
    private long mEvtHtmlLoadStart = 0;
    private long mEvtJsInitStart = 0;

    /**
     * Created in onAttach, it gets the splits "native", "html" and "js" in that order and is
     * dumped in setProgressDone.
     */
    private TimingLogger mInitTimings;

    // args
    public static final String ARG_OFFICE_FILE = "office";
    /**
     * Whether this key is present decides if the fragment shows an attachment, and its value
     * doubles as the MIME type given to the WebView.
     */
    public static final String ARG_TYPE = "type";
    public static final String ARG_PATH = "path";
    public static final String ARG_TITLE = "title";
    public static final String ARG_HASH = "hash";
    public static final String ARG_CONTEXT = "context";
    public static final String ARG_SLIDE_MENU = "slide_menu";
    public static final String ARG_PRE_BUNDLE = "pre_bundle";
    public static final String ARG_IS_BOTTOM = "is_bottom";
    public static final String ARG_EXTRA_DATA = "extra_data";
    public static final String ARG_TITLE_RES = "title_res";
    public static final String RES_GUID = "res_guid";
    public static final String RES_TYPE_PLURAL = "res_type_plural";

    /**
     * Set only when the hosting activity implements IWebViewUIHelper, so it may stay null, and
     * callers check it before use.
     */
    protected IWebViewUIHelper mWebViewUIHelper;
    /**
     * Created lazily by setupUploadBroacastReceiver and reset to null in onDestroyView, so that at
     * most one registration is live per view.
     */
    protected BroadcastReceiver mUploadDoneReceiverApi19;
    protected BroadcastReceiver mNotificationReceiver;

    /**
     * Lets onResume refresh the notification list even when the stored notification flag is false.
     */
    private boolean mShouldRefreshNotificationList;
    /**
     * True while the shown page came from cached HTML; pageLoaded then scrolls to the top,
     * refreshes and clears it.
     */
    protected boolean isloadHtmlFromCache;

    /**
     * Kept across loads so the same bridge object is re-initialised instead of recreated;
     * onDestroy uses its presence to decide whether to remove the interface.
     */
    private JsInterface mJsInterface;

    public abstract WebView getWebView();

    public abstract EditText getSearchEditText();

    public abstract void dismissSimditorToolbar();

    public abstract ProgressBar getProgressBar();

    public abstract void setTitle(String title);

    public abstract void startRefresh();

    public abstract void stopRefresh();

    public abstract void setLoadingMaskVisibility(int visibility);

    public abstract void showSimditorToolbar(JSONObject payload);

    public abstract void updateSimditorButton(JSONObject payload);

    public abstract void setupMoreMenu(List<MoreMenuItem> moreMenuItems);

    public abstract void hideRightButton();

    public abstract void setRightButton(JSONObject jsonObject) throws JSONException;

    public abstract void setRightButtonEnabled(boolean enableFlag);

    public abstract void enablePullToRefresh();

    public abstract void disablePullToRefresh();

    protected abstract void enableNotificationRedDot();

    protected abstract void disableNotificationRedDot();

    public abstract void setupFakeMenu(Bundle bundle);

    /**
     * Tower specific Web configure
     * @param webView
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void configTowerWebView(WebView webView) {
        // Opaque light grey background (RGB f3f3f3) shown before the page paints.
        webView.setBackgroundColor(Color.argb(0xff, 0xf3, 0xf3, 0xf3));
        final WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setDomStorageEnabled(true);
        // Before KitKat, automatic image loading starts off and onPageFinished switches it on, so
        // images wait until the document has loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webViewSettings.setLoadsImagesAutomatically(true);
        } else {
            webViewSettings.setLoadsImagesAutomatically(false);
        }
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webViewSettings.setDatabaseEnabled(true);
        webViewSettings.setAllowFileAccess(true);
        // html5 cache
        webViewSettings.setAppCacheEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK serves cached resources even when they are stale and goes to the
        // network only on a cache miss.
        webViewSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webViewSettings.setAppCachePath(TowerApplication.getInstance().getCacheDir().getAbsolutePath());

        // Both clients get this fragment, so WebView callbacks such as onPageFinished come back to
        // the methods below.
        webView.setWebChromeClient(new TowerWebChromeClient(this));
        webView.setWebViewClient(new TowerWebViewClient(this));
    }

    /**
     * Adds the JavaScript interface before any load so the page can call it while it boots. For a
     * normal page it loads only when the WebView's original URL differs from the target absolute
     * URI, so calling again on an unchanged page does nothing.
     */
    public void loadTowerUrlOrAttachment() {
        if (this.isAttachmentRequest()) {
            displayAttachment();
        } else {
            final String contextString = getContext();
            final Activity mActivity = this.getActivity();
            final WebView mWebView = this.getWebView();
            final ProgressBar mProgressBar = this.getProgressBar();
            // Re-initialising the existing bridge keeps one object identity for
            // addJavascriptInterface and for the removal in onDestroy.
            if (null != this.mJsInterface) {
                this.mJsInterface.init(mActivity, this, contextString);
            } else {
                this.mJsInterface = new JsInterface(mActivity, this, contextString);
            }
            mWebView.addJavascriptInterface(this.mJsInterface, IPageFragment.JS_INTERFACE_NAME);
            mProgressBar.setProgress(0);

            // fake simditor
            if (null == this.getSearchEditText()) {
                // When launch any page, reset `ShouldRefreshNotificationList`
                this.setShouldRefreshNotificationList(this.IsNotificationList());
                // A null original URL means nothing has loaded yet; an equal URL means the page is
                // already showing, so the load is skipped.
                if (null == this.getWebView().getOriginalUrl()
                        || !this.getAbsoluteUri(this.getPath()).equals(this.getWebView().getOriginalUrl())) {
                    if (mProgressBar != null
                            && mProgressBar.getVisibility() == View.VISIBLE) {
                        mProgressBar.setProgress(20);
                    }
                    if (this.IsNotificationList()) {
                        // Don't refresh data twice during the initial load
                        this.setShouldRefreshNotificationList(false);
                    }
                    // Ends the native phase: its duration is measured from onAttach, and this
                    // timestamp starts the HTML phase that onPageFinished reports.
                    mEvtHtmlLoadStart = Calendar.getInstance().getTimeInMillis();
                    long duration = mEvtHtmlLoadStart - mEvtFragmentInitStart;
                    commitUmengEvent(EVT_FRAGMENT_INIT, duration);
                    mInitTimings.addSplit("native");

                    // Cached HTML is tried only for stack-bottom pages other than local settings.
                    // A hit shows the cached copy at once and enables pull-to-refresh, and
                    // pageLoaded later refreshes it. A miss loads from the network with the
                    // headers from H.getHeader.
                    if (canloadHtmlFromCache() && loadHtmlFromCache(mWebView, this.getAbsoluteUri(this.getPath()))) {
                        isloadHtmlFromCache = true;
                        this.enablePullToRefresh();
                    } else {
                        isloadHtmlFromCache = false;
                        HashMap<String, String> headers = H.getHeader(
                                this.getAbsoluteUri(this.getPath()));
                        mWebView.loadUrl(this.getAbsoluteUri(this.getPath()), headers);
                    }
                }
            }
        }
    }

    /**
     * Office files are loaded straight by URL with request headers. Any other attachment is
     * fetched as text with the WebView user agent and the cookie, then rendered with the ARG_TYPE
     * MIME. The path is used exactly as stored in the arguments, without getAbsoluteUri.
     */
    protected void displayAttachment() {
        final String uri = this.getPath();
        final String mime = this.getMime();
        WebView mWebView = this.getWebView();
        ProgressBar mProgressBar = this.getProgressBar();

        String cookie = H.getCookie(this.getPath());
        if (IsOfficeFile()) {
            HashMap<String, String> headers = H.getHeader(uri);
            mWebView.loadUrl(uri, headers);
        } else {
            AsyncHttpClient client = new AsyncHttpClient();
            client.addHeader("User-Agent", TowerWebView.getUserAgent());
            client.addHeader("Cookie", cookie);
            client.get(uri,
                    new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, String s) {
                            // A null base URL means relative links in the fetched content are not
                            // resolved against the server.
                            mWebView.loadDataWithBaseURL(null, s, mime, "utf-8", null);
                            setLoadingMaskVisibility(View.GONE);
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                            // On failure only a toast and a log entry follow; the loading mask
                            // stays visible.
                            BottomToast.showText(getActivity(), IPageFragment.this.getActivity().getString(R.string.error_connection));
                            Log.e("-w-", s, throwable);
                        }

                        @Override
                        public void onProgress(int bytesWritten, int totalSize) {
                            // Integer percentage of bytes received; for example, 512 of 2048 bytes
                            // sets progress to 25.
                            mProgressBar.setProgress(100 * bytesWritten / totalSize);
                        }
                    });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof IWebViewUIHelper) {
            setWebViewUIHelper((IWebViewUIHelper) activity);
        }
        // Starts the clock for the EVT_FRAGMENT_INIT and EVT_TOTAL_LOAD durations.
        mEvtFragmentInitStart = Calendar.getInstance().getTimeInMillis();
        this.mInitTimings = new TimingLogger("-w-", "pageInit");
    }

    public void setWebViewUIHelper(IWebViewUIHelper callback) {
        this.mWebViewUIHelper = callback;
    }

    public IWebViewUIHelper getWebViewUIHelper() {
        return mWebViewUIHelper;
    }

    public boolean isAttachmentRequest() {
        // Only the presence of the key counts, so a key mapped to null still marks an attachment.
        return this.getArguments().containsKey(ARG_TYPE);
    }

    public boolean IsStackBottom() {
        return this.getArguments().getBoolean(ARG_IS_BOTTOM, false);
    }

    public boolean IsNotificationList() {
        Bundle args = getArguments();
        // True only when the slide menu id is exactly "notification".
        return args.containsKey(ARG_SLIDE_MENU)
                && "notification".equals(args.getString(ARG_SLIDE_MENU));
    }

    public void setShouldRefreshNotificationList(boolean should) {
        mShouldRefreshNotificationList = should;
    }

    public boolean getShouldRefreshNotificationList() {
        return mShouldRefreshNotificationList;
    }

    public String getTitle() {
        return this.getArguments().getString(ARG_TITLE);
    }

    public int getTitleRes() {
        // Returns -1 when no title resource was supplied.
        return this.getArguments().getInt(ARG_TITLE_RES, -1);
    }

    public String getSlideMenuId() {
        return this.getArguments().getString(ARG_SLIDE_MENU);
    }

    public String getPath() {
        return this.getArguments().getString(ARG_PATH);
    }

    public String getContext() {
        return this.getArguments().getString(ARG_CONTEXT);
    }

    public String getMime() {
        return this.getArguments().getString(ARG_TYPE);
    }

    public boolean IsOfficeFile() {
        return this.getArguments().getBoolean(ARG_OFFICE_FILE, false);
    }

    public String getExtraData() {
        return this.getArguments().getString(ARG_EXTRA_DATA);
    }

    /**
     * Fills in {team_id} with the current team's guid, or leaves it when there is no team. Paths
     * starting with "http" are returned as they are, and attachments only get the host. For pages,
     * both "/mobile_app/projects" and "projects" become host + "/mobile_app/projects".
     */
    protected String getAbsoluteUri(String p) {
        if (p.contains("{team_id}")) {
            Team team = H.getCurrentTeam();
            if (team != null) {
                p = p.replace("{team_id}", team.getGuid());
            }
        }
        String result;
        if (p.startsWith("http")) {
            result = p;
        } else if (this.isAttachmentRequest()) {
            result = H.getHost() + p;
        } else {
            if (p.startsWith(IPageFragment.VIEW_PATH)) {
                p = p.substring(IPageFragment.VIEW_PATH.length());
            }
            result = H.getHost() + IPageFragment.VIEW_PATH + p;
        }
        return result;
    }

    /**
     * The timestamp is in seconds and is turned into milliseconds; for example, 1500 becomes
     * 1500000. A value of 0 or below leaves the picker's default. The picker is built on the UI
     * thread and shown only when a UI helper is attached.
     */
    public void showDateTimePicker(final long defaultTimestamp, final String type) {
        final IPageFragment fragment = this;
        this.getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Bundle args = new Bundle();
                        if (0 < defaultTimestamp) {
                            args.putLong("defaultTimestamp", defaultTimestamp * 1000);
                        }
                        TowerDatePickerFragment newFragment = new TowerDatePickerFragment();
                        newFragment.setArguments(args);
                        newFragment.setPage(fragment);
                        newFragment.setType(type);
                        if (null != mWebViewUIHelper) {
                            newFragment.show(getActivity(), "datePicker");
                        }
                    }
                }
        );
    }

    /**
     * Null or empty scripts are ignored, and so is any call made while the fragment has no
     * activity. KitKat and later use evaluateJavascript; older versions load a "javascript:" URL.
     */
    public void executJs(final String jsAction) {
        if (null == jsAction || 0 == jsAction.length()) {
            return;
        }
        Activity a = this.getActivity();
        if (null != a) {
            a.runOnUiThread(
                    new Runnable() {
                        @Override
                        @SuppressLint("NewApi")
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                getWebView().evaluateJavascript(jsAction, null);
                            } else {
                                getWebView().loadUrl("javascript:" + jsAction);
                            }
                        }
                    }
            );
        }
    }

    public void callJsBridgeMethod(String fnName, String args) {
        // The guard lets pages without bridgeHandlers ignore the call. args is pasted in raw, so
        // fnName "foo" with args "1,'a'" runs bridgeHandlers.foo(1,'a'), and callers must pass
        // valid JavaScript argument text.
        executJs("(('undefined' !== typeof bridgeHandlers) && bridgeHandlers." + fnName + "(" + args + "))");
    }

    public void callJsBridgeMethod(String fnName) {
        this.callJsBridgeMethod(fnName, "");
    }

    public void clearActiveItem() {
        this.callJsBridgeMethod("resetTouchState");
    }

    /* about redraw */
    private Runnable triggerInvalidate = new Runnable() {
        public void run() {
            // XXX may be IPageFragment will detach from activity
            getWebView().invalidate();
        }
    };
    /**
     * With drawmany, it queues 30 invalidations at 100 ms steps, from 100 ms to 3000 ms after the
     * call; otherwise it invalidates once, immediately.
     */
    public void forceWebViewRedraw(boolean drawmany) {
        final WebView mWebView = this.getWebView();
        if (drawmany) {
            int delay = 100;
            for (int i = 0; i < 30; i++) {
                mWebView.postDelayed(this.triggerInvalidate, delay);
                delay += 100;
            }
        } else {
            if (null != mWebView) {
                mWebView.invalidate();
            }
        }
    }

    protected boolean hasNotification() {
        // Reads the "hasNotification" flag kept in LocalStorage, which is false when it is absent.
        return LocalStorage.getBoolean("hasNotification", false);
    }

    protected void toggleNotificationsRedDot() {
        if (this.hasNotification()) {
            this.enableNotificationRedDot();
        } else {
            this.disableNotificationRedDot();
        }
    }

    @Override
    public void onResume() {
        // Begins the analytics page view that onPause ends, and then syncs the red dot with the
        // stored flag.
        super.onResume();
        MobclickAgent.onPageStart(getPageId());
        this.toggleNotificationsRedDot();
        if (this.IsNotificationList()) {
            boolean hasNotification = this.hasNotification();

            // A pending refresh request or new notifications trigger one list refresh. New
            // notifications are also cleared through the helper, but only if one is attached.
            if (this.mShouldRefreshNotificationList || hasNotification) {
                // Reset flag
                this.mShouldRefreshNotificationList = false;
                if (hasNotification && null != this.mWebViewUIHelper) {
                    this.mWebViewUIHelper.clearNotification();
                    this.disableNotificationRedDot();
                }
                this.startRefresh();
            }
        }
        // Only stack-bottom fragments create the receiver, and they create it once; it is
        // registered on every resume and unregistered on every pause, so registrations stay
        // paired.
        if (this.IsStackBottom() && null == mNotificationReceiver) {
            mNotificationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("im.tower.android.action.notificationReceived")) {
                        // 仅在收到当前团队的 push 时，才显示小红点
                        if (PushManager.isNotificationFromCurrentTeam(intent)) {
                            enableNotificationRedDot();
                            // A notification whose "self" extra is true lights the dot but does
                            // not reload the list.
                            if (IsNotificationList() && !intent.getBooleanExtra("self", false)) {
                                // 如果有新通知，并且是在 notification list 页面，自动 reload list
                                startRefresh();
                            }
                        }
                    } else {
                        // The filter admits only two actions, so this branch handles
                        // notificationCleared.
                        disableNotificationRedDot();
                    }
                }
            };
        }
        if (mNotificationReceiver != null) {
            LocalBroadcastManager lbm =
                    LocalBroadcastManager.getInstance(this.getActivity());
            IntentFilter mNotificationIntentFilter = new IntentFilter();
            mNotificationIntentFilter.addAction("im.tower.android.action.notificationReceived");
            mNotificationIntentFilter.addAction("im.tower.android.action.notificationCleared");
            lbm.registerReceiver(mNotificationReceiver, mNotificationIntentFilter);
        }
        // The WebView is resumed last, after the receivers and the refresh are set up.
        this.onPauseOrResumeWebView(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Ends the analytics page view and unregisters the receiver that onResume registered,
        // before the WebView is paused.
        MobclickAgent.onPageEnd(getPageId());
        if (mNotificationReceiver != null) {
            LocalBroadcastManager lbm =
                    LocalBroadcastManager.getInstance(this.getActivity());
            lbm.unregisterReceiver(mNotificationReceiver);
        }
        this.onPauseOrResumeWebView(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (this.mUploadDoneReceiverApi19 != null) {
            LocalBroadcastManager lbm =
                    LocalBroadcastManager.getInstance(this.getActivity());
            lbm.unregisterReceiver(this.mUploadDoneReceiverApi19);
            // A recreated view registers it again on its next upload.
            this.mUploadDoneReceiverApi19 = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Saves the current page for the HTML cache before the bridge and the event registration
        // are torn down.
        saveHtml();

        WebViewEventManager.getInstance().unregisterEvent(this);
        if (null != this.mJsInterface) {
            // The interface is removed only if loadTowerUrlOrAttachment created it; attachment
            // pages never add one.
            this.getWebView().removeJavascriptInterface(IPageFragment.JS_INTERFACE_NAME);
        }
    }

    /**
     * The four load-phase event names; each is also sent with a "_ssr" suffix for SSR pages.
     */
    protected static String EVT_FRAGMENT_INIT = "event_fragment_init";
    protected static String EVT_HTML_LOAD = "event_html_load";
    protected static String EVT_JS_INIT = "event_js_init";
    protected static String EVT_TOTAL_LOAD = "event_total_load";
    /**
     * Sends the duration in milliseconds under "__ct__" together with the page id. For SSR pages
     * the same map is sent a second time under the suffixed event name.
     */
    public void commitUmengEvent(String eventName, long duration) {
        final HashMap<String, String> map = new HashMap<String, String>(2);
        map.put("__ct__", String.valueOf(duration));
        map.put("pageId", getPageId());
        // general event
        MobclickAgent.onEvent(getActivity(), eventName, map);
        if (isSsrPage()) {
            MobclickAgent.onEvent(getActivity(), eventName + "_ssr", map);
        }
    }

    private String getPageId() {
        return getArguments().getString(IPageFragment.ARG_PATH)
                .replaceFirst("/[a-z0-9]{32}", "/show_ssr")
                .replaceFirst("/#[a-z0-9]{32}", "")
                .replaceFirst("\\?.+", "")
                .replaceFirst("^/mobile_app", "")
                .replaceFirst("^/", "");
    }

    private boolean isSsrPage() {
        // A page counts as SSR when getPageId turned a 32-character id segment into "/show_ssr"
        // after some earlier segment.
        return this.getPageId().contains("/show_ssr");
    }

    protected void setupUploadBroacastReceiver() {
        // Reads the csrf-token meta tag from the parent document and passes its content to the
        // bridge's setCsrfToken before any upload.
        String js = "{"
                + "metas=window.parent.document.getElementsByTagName(\"meta\");"
                + "for(i=0;i<metas.length;i++){"
                + "if(metas[i].name&&metas[i].name==\"csrf-token\"){"
                + "window.AndroidBridge.setCsrfToken(metas[i].content)"
                + "}"
                + "}"
                + "}";
        this.executJs(js);

        // register Broadcast receiver for file uploading
        if (this.mUploadDoneReceiverApi19 == null) {
            // Forwards the upload response to the page as raw argument text for
            // bridgeHandlers.onFileUploadedApi19.
            this.mUploadDoneReceiverApi19 = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String response = intent.getStringExtra("response");
                    callJsBridgeMethod("onFileUploadedApi19", response);
                }
            };
            IntentFilter mUploadNotificationIntentFilterApi19 = new IntentFilter();
            mUploadNotificationIntentFilterApi19
                    .addAction("im.tower.android.action.uploadDoneApi19");
            // The category is this instance's toString(), the same string openFileChooser19 gives
            // the UI helper, so the upload-done broadcast can be tied to this fragment.
            mUploadNotificationIntentFilterApi19.addCategory(this.toString());

            LocalBroadcastManager lbm =
                    LocalBroadcastManager.getInstance(this.getActivity());
            lbm.registerReceiver(this.mUploadDoneReceiverApi19, mUploadNotificationIntentFilterApi19);
        }
    }

    public void openFileChooser19() {
        // Registers the receiver before the chooser opens, so the upload result is not broadcast
        // before anyone listens.
        setupUploadBroacastReceiver();
        getWebViewUIHelper().openFileChooserApi19(this.toString());
    }

    // WebViewClient callback
    public void onPageFinished(WebView view, String url) {
        // Turns on the image loading that was held back before KitKat, hides the mask and starts
        // the burst of redraws.
        if (!view.getSettings().getLoadsImagesAutomatically()) {
            view.getSettings().setLoadsImagesAutomatically(true);
        }
        this.setLoadingMaskVisibility(View.GONE);
        this.forceWebViewRedraw(true);

        ProgressBar mProgressBar = this.getProgressBar();
        EditText mEditText = this.getSearchEditText();
        if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
            // Attachments and search pages have no JavaScript phase, so they finish progress here;
            // other pages stop at 60 and wait for their scripts.
            if (this.isAttachmentRequest() || null != mEditText) {
                this.setProgressDone();
            } else {
                mProgressBar.setProgress(60);
            }
        }

        // The positive-timestamp check makes only the first finish after a load report the HTML
        // phase; setting it back to 0 blocks repeats.
        if (0 < mEvtHtmlLoadStart) {
            mEvtJsInitStart = Calendar.getInstance().getTimeInMillis();
            long duration = mEvtJsInitStart - mEvtHtmlLoadStart;
            LOG.d(TAG, "onPageFinished " + isloadHtmlFromCache + " duration:" + duration);
            commitUmengEvent(EVT_HTML_LOAD, duration);
            mEvtHtmlLoadStart = 0;
        }
        mInitTimings.addSplit("html");
        // fix default/setting Pull to Refresh
        if (!this.IsOfficeFile()) {
            String id = this.getSlideMenuId();
            if (id == null ||
                    !id.equals("local_settings")) {
                this.enablePullToRefresh();
            }
        }
    }

    /**
     * After a cached page has loaded, this scrolls to the top and refreshes once to replace the
     * cached content with fresh data; clearing the flag keeps later calls from refreshing again.
     */
    public void  pageLoaded() {
        if (isloadHtmlFromCache) {
            isloadHtmlFromCache = false;
            WebView mWebView = this.getWebView();
            mWebView.setScrollY(0);
            this.startRefresh();
        }
    }

    public void setProgressDone() {
        // The JS phase and the total since onAttach are reported only once per load, because
        // mEvtJsInitStart is reset. The "js" split and the log dump still happen on every call.
        if (0 < mEvtJsInitStart) {
            long now = Calendar.getInstance().getTimeInMillis();
            long duration = now - mEvtJsInitStart;
            commitUmengEvent(EVT_JS_INIT, duration);
            mEvtJsInitStart = 0;
            long total = now - mEvtFragmentInitStart;
            this.commitUmengEvent(EVT_TOTAL_LOAD, total);
        }
        mInitTimings.addSplit("js");
        mInitTimings.dumpToLog();
    }

    public void onReload() {
        EditText mEditText = this.getSearchEditText();
        final WebView mWebView = this.getWebView();
        final ProgressBar mProgressBar = this.getProgressBar();
        // Acts only on pages without a search field whose WebView already holds a different URL; a
        // null original URL leaves the page untouched.
        if (null == mEditText) {
            if (null != mWebView.getOriginalUrl()
                    && !mWebView.getOriginalUrl().equals(this.getAbsoluteUri(this.getArguments().getString(ARG_PATH)))) {
                if (mProgressBar != null) {
                    // Blanking the view first makes the original URL differ from the target, so
                    // loadTowerUrlOrAttachment does not skip the load.
                    mWebView.loadUrl("about:blank");
                    mProgressBar.setProgress(0);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                this.loadTowerUrlOrAttachment();
            }
        }
    }

    @Override
    public void setArguments(Bundle args) {
        try {
            // The support library throws IllegalStateException when arguments are set on a
            // fragment that is already active. Catching it keeps the earlier arguments in effect
            // instead of crashing.
            super.setArguments(args);
        } catch (IllegalStateException e) {
            LOG.e(TAG, "setArguments " + e.toString());
        }
    }

    @Override
    public void setInitialSavedState(SavedState state) {
        try {
            // Likewise, this logs the IllegalStateException raised for an already added fragment
            // and keeps its current state.
            super.setInitialSavedState(state);
        } catch (IllegalStateException e) {
            LOG.e(TAG, "setInitialSavedState " + e.toString());
        }
    }

    /**
     * Passes fragment pause and resume on to the WebView, and does nothing when the subclass has
     * no WebView.
     */
    protected void onPauseOrResumeWebView(boolean resume) {
        WebView mWebView = this.getWebView();
        if (mWebView != null) {
            if (resume) {
                mWebView.onResume();
            } else {
                mWebView.onPause();
            }
        }
    }

    protected boolean canloadHtmlFromCache() {
        // Caching applies only to the bottom page of the stack, and never to the local settings
        // page.
        return IsStackBottom() && ! "local_settings".equals(this.getSlideMenuId());
    }

    protected void saveHtml() {
        // Runs under the same condition as cache loading and hands the WebView's current original
        // URL to TowerWebViewCache.
        if (this.canloadHtmlFromCache()) {
            WebView mWebView = this.getWebView();
            String url = mWebView.getOriginalUrl();
            TowerWebViewCache.getInstance().getFileFromTower(url);
        }
    }

    /**
     * Returns false and loads nothing when TowerWebViewCache has no entry. A hit uses the absolute
     * URI as both the base URL and the history URL, so relative resources resolve against the
     * page's own address.
     */
    protected boolean loadHtmlFromCache(WebView mWebView, String absoluteUri) {
        boolean ret = false;
        String html = TowerWebViewCache.getInstance().getCache(absoluteUri);
        if (null != html) {
            ret = true;
            mWebView.loadDataWithBaseURL(absoluteUri, html,
                    "text/html", "utf-8", absoluteUri);
        }
        return ret;
    }
}
