/*
 * Hosts the page stack and the side menu: a FixedViewPager shows pages from a PagerAdapter that
 * also listens for page changes, and an AutoLoadMenuFragment sits behind it in a SlidingMenu.
 * Stack calls from pages go straight to the adapter, while side-menu choices become a page Bundle
 * handed to restack. Files are picked two ways: the WebView's pending ValueCallback is answered in
 * onActivityResult, or, on the API19 route, the activity uploads the file itself and broadcasts
 * the answer under the asking page's category. Results from the other pickers go to whichever page
 * is current when they return.
 */
package im.tower.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.ValueCallback;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import im.tower.android.BottomToast;
import im.tower.android.H;
import im.tower.android.ISlideMenu;
import im.tower.android.IWebViewUIHelper;
import im.tower.android.PagerAdapter;
import im.tower.android.R;
import im.tower.android.SlideMenu;
import im.tower.android.fragment.AutoLoadMenuFragment;
import im.tower.android.me.MailDetailFragment;
import im.tower.android.me.MailsFragment;
import im.tower.android.me.StarsFragment;
import im.tower.android.me.TodosFragment;
import im.tower.android.models.Project;
import im.tower.android.search.SearchFragment;
import im.tower.android.util.LocalStorage;
import im.tower.android.view.FixedViewPager;
import im.tower.android.webview.AudioPreviewFragment;
import im.tower.android.webview.IPageFragment;
import im.tower.android.webview.PageFragment;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.Header;

/**
 * The main screen: a stack of pages in a ViewPager (see PagerAdapter) with the side menu behind
 * it.
 */
public class ContainerActivity extends SlidingFragmentActivity implements IWebViewUIHelper {

    // 2, 3, 4 and 6 are taken by the pickers the pages start
    private static final int REQUEST_FILE_CHOOSER = 10;
    /**
     * Used for the route where no ValueCallback exists: uploadApi19 uploads the pick here instead
     * of handing it to the WebView.
     */
    private static final int REQUEST_FILE_CHOOSER_API19 = 11;

    /**
     * Sent locally after an API19 upload succeeds, with the asking page's category and the
     * server's text in "response".
     */
    public static final String ACTION_UPLOAD_DONE_API19 = "im.tower.android.action.uploadDoneApi19";
    private static final String UPLOAD_PATH = "/mobile_app/uploads";

    private FixedViewPager mPager;
    /**
     * Owns the pages; every stack method of IWebViewUIHelper below forwards to it, and it also
     * gets the activity's resume, pause and destroy.
     */
    private PagerAdapter mAdapter;
    private ISlideMenu mSlideMenu;

    /**
     * Last token a page passed to setCsrfToken; only uploadApi19 sends it, as the X-CSRF-Token
     * header.
     */
    private String mCsrfToken;
    /**
     * The WebView's pending file callback; only one is kept, and it is answered with null when
     * replaced or when the pick fails.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Category of the page that last opened the API19 chooser; the next call overwrites it and
     * nothing clears it.
     */
    private String mUploadCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.container_content_frame);
        mPager = (FixedViewPager) findViewById(R.id.pager);
        mAdapter = new PagerAdapter(this, mPager);
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(mAdapter);

        setBehindContentView(R.layout.container_menu_frame);
        SlidingMenu sm = getSlidingMenu();
        // Four fifths of the screen width, multiplied before dividing to keep integer precision:
        // 1080 px gives 4320 / 5 = 864 px.
        sm.setBehindWidth(getResources().getDisplayMetrics().widthPixels * 4 / 5);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

        // The menu gets the launching intent here; later intents reach it through onNewIntent.
        mSlideMenu = new AutoLoadMenuFragment(getIntent());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.menu_frame, mSlideMenu).commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so any later getIntent sees this intent rather than the one that
        // created the activity.
        setIntent(intent);
        // An intent sent with SINGLE_TOP and CLEAR_TOP, as AvosPusherCallback sends it, arrives
        // here instead of in onCreate, so the menu re-reads it.
        getSlideMenu().setCurrentItemfromIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        mAdapter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        mAdapter.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAdapter.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open menu, then pops while the pager is past its first page, and
        // only on the first page leaves the activity.
        if (getSlidingMenu().isMenuShowing()) {
            showContent();
        } else if (mPager.getCurrentItem() > 0) {
            pop();
        } else {
            super.onBackPressed();
        }
    }

    /* side menu */

    @Override
    public ISlideMenu getSlideMenu() {
        return mSlideMenu;
    }

    @Override
    public void onMainNavItemSelected(Bundle item) {
        mAdapter.restack(item);
        showContent();
    }

    @Override
    public void onMainNavItemSelected(int item) {
        // Builds the Bundle for a SlideMenu item constant: web pages carry a path and a title
        // resource, local screens a fragment class name.
        Bundle args = new Bundle();
        switch (item) {
            case SlideMenu.ITEM_PROGRESSES:
                putPage(args, "progress", PageFragment.getProgressesPath(),
                        R.string.title_fragment_progresses);
                break;
            case SlideMenu.ITEM_PROJECTS:
                putPage(args, "projects", PageFragment.getProjectsPath(),
                        R.string.title_fragment_projects);
                break;
            case SlideMenu.ITEM_NOTIFICATIONS:
                putPage(args, AutoLoadMenuFragment.NOTIFICATION, PageFragment.getNotificationsPath(),
                        R.string.title_fragment_notifications);
                break;
            case SlideMenu.ITEM_SETTINGS:
                putPage(args, AutoLoadMenuFragment.SETTINGS, PageFragment.getSettingsPath(),
                        R.string.title_fragment_settings);
                break;
            case SlideMenu.ITEM_CAL:
                putPage(args, AutoLoadMenuFragment.CALENDAR, PageFragment.getCalendarPath(),
                        R.string.title_fragment_calendar);
                break;
            case SlideMenu.ITEM_TODO:
                putFragment(args, "local_todo", TodosFragment.class);
                break;
            case SlideMenu.ITEM_STAR:
                putFragment(args, "local_star", StarsFragment.class);
                break;
            case SlideMenu.ITEM_MAIL:
                putFragment(args, "local_mail", MailsFragment.class);
                break;
            case SlideMenu.ITEM_SEARCH:
                putFragment(args, "search", SearchFragment.class);
                break;
            default:
                // An unknown item returns before onMainNavItemSelected(Bundle), so neither the
                // stack nor the menu changes.
                return;
        }
        onMainNavItemSelected(args);
    }

    /**
     * Bundle for a web page; only the title's resource id is stored, not the string.
     */
    private static void putPage(Bundle args, String slideMenu, String path, int titleRes) {
        args.putString(IPageFragment.ARG_SLIDE_MENU, slideMenu);
        args.putString(IPageFragment.ARG_PATH, path);
        args.putInt(IPageFragment.ARG_TITLE_RES, titleRes);
    }

    /**
     * Bundle for a local screen: the class travels by name under PagerAdapter.FRAGMENT_CLASS, with
     * no path or title.
     */
    private static void putFragment(Bundle args, String slideMenu, Class<? extends Fragment> cls) {
        args.putString(IPageFragment.ARG_SLIDE_MENU, slideMenu);
        args.putString(PagerAdapter.FRAGMENT_CLASS, cls.getName());
    }

    /* page stack */

    @Override
    public void push(Bundle args) {
        // This and the stack methods after it forward to the adapter unchanged; the activity keeps
        // no stack state of its own.
        mAdapter.push(args);
    }

    @Override
    public void pop() {
        mAdapter.pop();
    }

    @Override
    public void pop(String jsAction) {
        mAdapter.pop(jsAction);
    }

    @Override
    public void popAndRefresh() {
        mAdapter.popAndRefresh();
    }

    @Override
    public void popAndReload(Bundle args) {
        mAdapter.popAndReload(args);
    }

    @Override
    public void openStack(ArrayList<Bundle> args) {
        mAdapter.openStack(args);
    }

    @Override
    public String getStackInfo() {
        return mAdapter.getStackInfo();
    }

    /**
     * Puts the two-factor web page on top of the page that was refused; when the page is
     * dismissed, the refused page is loaded again from "pre_bundle".
     */
    @Override
    public void TwoFactorAuth(Fragment fragment) {
        Bundle args = new Bundle();
        args.putString(IPageFragment.ARG_PATH, "two_factor_auth");
        args.putString(IPageFragment.ARG_TITLE, getString(R.string.two_factor_auth));
        // A copy of the refused page's arguments, so later changes to that page's Bundle do not
        // alter what is reloaded.
        args.putParcelable(IPageFragment.ARG_PRE_BUNDLE, new Bundle(fragment.getArguments()));
        args.putBoolean(H.EXTRA_TWO_FACTOR_AUTH, true);
        push(args);
    }

    /* notifications and media */

    @Override
    public void clearNotification() {
        // The stored unread flag is removed first, then a local broadcast tells listeners in this
        // process that notifications were cleared.
        LocalStorage.commitRemove("hasNotification");
        Intent intent = new Intent("im.tower.android.action.notificationCleared");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void showAudioPlayer(Bundle args) {
        AudioPreviewFragment fragment = new AudioPreviewFragment();
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), "audio");
    }

    /* file choosing and uploading */

    @Override
    public void setCsrfToken(String token) {
        mCsrfToken = token;
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // A callback still waiting from an earlier chooser is answered with null first, so the
        // WebView is not left waiting on it.
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(null);
        }
        mUploadMessage = uploadMsg;
        String type = (acceptType == null || acceptType.length() == 0) ? "*/*" : acceptType;
        startActivityForResult(getContentChooser(type), REQUEST_FILE_CHOOSER);
    }

    @Override
    public void openFileChooserApi19(String category) {
        mUploadCategory = category;
        startActivityForResult(getContentChooser("*/*"), REQUEST_FILE_CHOOSER_API19);
    }

    private Intent getContentChooser(String type) {
        // CATEGORY_OPENABLE limits the pick to items that can be opened as a stream, which
        // uploadApi19 relies on.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        return Intent.createChooser(intent, getString(R.string.choose_upload));
    }

    /**
     * Posts the picked file as multipart field "file" with the page's cookie and CSRF token, then
     * hands the server's JSON answer to the page that asked (its category).
     */
    private void uploadApi19(Uri uri, final String category) {
        String url = H.getHost() + UPLOAD_PATH;
        RequestParams params = new RequestParams();
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            // The HTTP client reads the stream during the post; the file name comes from
            // getDisplayName and the type from the resolver.
            params.put("file", in, getDisplayName(uri), getContentResolver().getType(uri));
        } catch (FileNotFoundException e) {
            H.l(uri, "uploadApi19", e);
            BottomToast.showText(this, getString(R.string.error_client));
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        // Cookie for the upload URL, from the web view or the login copy, so the post runs in the
        // page's session.
        client.addHeader("Cookie", H.getCookie(url));
        client.addHeader("X-CSRF-Token", mCsrfToken);
        client.post(this, url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Intent intent = new Intent(ACTION_UPLOAD_DONE_API19);
                // Receivers match only if their filter lists this category, so each page gets just
                // the answer to its own upload.
                intent.addCategory(category);
                intent.putExtra("response", response);
                LocalBroadcastManager.getInstance(ContainerActivity.this).sendBroadcast(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable tr) {
                // No broadcast is sent on failure, so the asking page gets nothing; the user sees
                // a connection error toast.
                H.l(response, "uploadApi19", tr);
                BottomToast.showText(ContainerActivity.this, getString(R.string.error_connection));
            }
        });
    }

    /**
     * Falls back to the Uri's last path segment when there is no cursor, no row or a null name: a
     * Uri ending in /files/42 gives "42".
     */
    private String getDisplayName(Uri uri) {
        String name = null;
        Cursor cursor = getContentResolver().query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name != null ? name : uri.getLastPathSegment();
    }

    /* results of the pickers */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ok needs both RESULT_OK and an intent, so a cancelled pick counts as failure in every
        // case below.
        boolean ok = resultCode == RESULT_OK && data != null;
        switch (requestCode) {
            case REQUEST_FILE_CHOOSER:
                if (mUploadMessage != null) {
                    // Answered even on failure, with null, then cleared so the next
                    // openFileChooser does not answer it twice.
                    mUploadMessage.onReceiveValue(ok ? data.getData() : null);
                    mUploadMessage = null;
                }
                break;
            case REQUEST_FILE_CHOOSER_API19:
                if (ok && data.getData() != null && mUploadCategory != null) {
                    uploadApi19(data.getData(), mUploadCategory);
                }
                break;
            case 2:
                // The picker returns JSON in "extra_json_string"; it goes to the page's JS bridge
                // only if a web page is current when the result arrives.
                if (ok && mAdapter.isCurrentWebViewPage()) {
                    ((IPageFragment) mAdapter.getCurrentPage()).callJsBridgeMethod(
                            "selectedOptions", data.getStringExtra("extra_json_string"));
                }
                break;
            case 3:
                if (ok && mAdapter.isCurrentWebViewPage()) {
                    ((IPageFragment) mAdapter.getCurrentPage()).callJsBridgeMethod(
                            "selectedTodolist", data.getStringExtra("extra_json_string"));
                }
                break;
            case 4:
                if (ok && mAdapter.getCurrentPage() instanceof PageFragment) {
                    // The picked Project comes as the "project" extra; its guid and name go to the
                    // PageFragment that is current now.
                    Project p = (Project) data.getExtras().get("project");
                    ((PageFragment) mAdapter.getCurrentPage())
                            .onMoveToProjectSelected(p.getGuid(), p.getName());
                }
                break;
            case 6:
                if (ok && mAdapter.getCurrentPage() instanceof MailDetailFragment) {
                    Project p = (Project) data.getExtras().get("project");
                    ((MailDetailFragment) mAdapter.getCurrentPage())
                            .onMoveToProjectSelected(p.getGuid(), p.getName());
                }
                break;
        }
    }
}
