/*
 * Hosts one web page in a fragment with its own title bar, a pull-to-refresh wrapper around a
 * WebView, an optional search box, and title-bar buttons that the page's JavaScript drives.
 * onCreateView builds the layout once and hands the same layout back on later calls. The inner
 * RefreshHandler runs on the main looper and carries out the pull-to-refresh mode and spinner
 * requests from enablePullToRefresh, startRefresh and stopRefresh. The right, more and download
 * buttons send actions back into the page through executJs, and the more menu can also delete or
 * move the resource stored by setupFakeMenu through ApiClient. Static helpers build team-scoped
 * paths from the current team's guid.
 */
package im.tower.android.webview;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.loopj.android.http.JsonHttpResponseHandler;

import im.tower.android.ApiClient;
import im.tower.android.CustomToast;
import im.tower.android.H;
import im.tower.android.R;
import im.tower.android.TowerApplication;
import im.tower.android.models.MoreMenuItem;
import im.tower.android.select.SelectProjectActivity;
import im.tower.android.simditor.Simditor;
import im.tower.android.util.LOG;
import im.tower.android.util.LocalStorage;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the positive-button listener of the delete confirmation dialog (see onClick at
 * the end).
 */
public class PageFragment extends IPageFragment implements DialogInterface.OnClickListener {
  public static final String TAG = "PageFragment";

  /**
   * True from mPopupMenu.show() until its dismiss callback runs; hideFakeMenu reads it to decide
   * whether to dismiss.
   */
  private boolean                       isPopupMenuShowing = false;
  /**
   * Built on the first tap of the more button, then reused for every later tap.
   */
  private PopupMenu                     mPopupMenu;

  /**
   * Read as booleans from the resource Bundle in setupFakeMenu and reused as MoreMenuItem names,
   * so a menu click can tell delete and move apart from page actions.
   */
  public static final String            RES_DELETABLE      = "res_deletable";
  public static final String            RES_MOVEABLE       = "res_moveable";

  protected ViewGroup                   mLayout;

  protected View                        mLoadingMask;
  protected PullToRefreshWebView        mPtrWebView;
  protected WebView                     mWebView;
  protected ProgressBar                 mProgressBar;
  protected String                      mRightButtonAction;
  protected ImageButton                 mRightButton;
  protected Activity                    mActivity;
  private Bundle                        mPresentingResource;
  /**
   * Resource Bundle given to setupFakeMenu; delete and move read res_guid and res_type_plural from
   * it, and both skip their work while it is null.
   */
  private RefreshHandler                mRefreshHandler;
  private PullToRefreshBase.OnRefreshListener<WebView> mOnRefreshListener;
  private EditText                      mEditText;
  private Simditor                      mSimditor;
  /**
   * Set when a cached layout is handed out again (except on KitKat), so the next onResume fades
   * the WebView in once and clears the flag.
   */
  private boolean                       reloadneedanimation  = false;
  protected ImageButton                 mMenuButton;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mActivity = activity;
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // When the view is created again, the already built layout is returned: it is first detached
    // from its old parent because a View can have only one parent, then the search box, title and
    // refresh flags are reset instead of inflating anew.
    if (mLayout != null) {
      ViewGroup parent = (ViewGroup) mLayout.getParent();
      if (parent != null) {
        parent.removeView(mLayout);
      }
      toggleNotificationsRedDot();
      // In search mode the old query and results are wiped, and the keyboard reopens 500 ms later.
      if (mEditText != null) {
        mEditText.setText("");
        mWebView.loadUrl("about:blank");
        mEditText.postDelayed(new Runnable() {
            public void run() {
              mEditText.requestFocus();
              H.showKeyboard(mEditText);
            }
        }, 500);
      }

      TextView titleView = (TextView) mLayout.findViewById(R.id.title);
      // getTitleRes returns -1 when no string resource applies; the plain string from getTitle is
      // used then.
      int title_res = getTitleRes();
      if (-1 != title_res) {
        titleView.setText(title_res);
      } else {
        String title = getTitle();
        titleView.setText(title);
      }

      if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
        reloadneedanimation = true;
      }

      if (IsNotificationList()) {
        setShouldRefreshNotificationList(true);
      }

      return mLayout;
    }

    Bundle args = getArguments();
    mLayout = (ViewGroup) inflater.inflate(R.layout.webview_page_fragment_titlebar_extra_buttons, container, false);
    // H.needDisableMenu decides from the fragment arguments whether the whole fake action bar is
    // hidden.
    if (H.needDisableMenu(args)) {
      mLayout.findViewById(R.id.fake_actionbar).setVisibility(View.GONE);
    }

    TextView titleView = (TextView) mLayout.findViewById(R.id.title);
    int title_res = getTitleRes();
    if (-1 != title_res) {
      titleView.setText(title_res);
    } else {
      String title = getTitle();
      titleView.setText(title);
    }
    // Tapping the title scrolls the page back to the top over 300 ms, with the animator driving
    // the WebView's setScrollY through the ScrollY property name; at the top already, nothing
    // runs.
    titleView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (mWebView == null) {
            return;
          }
          if (mWebView.getScrollY() != 0) {
            ObjectAnimator animator = ObjectAnimator.ofInt(mWebView, "ScrollY", mWebView.getScrollY(), 0);
            animator.setDuration(300);
            animator.start();
          }
        }
    });
    mProgressBar = (ProgressBar) mLayout.findViewById(R.id.progressBar1);

    String slide_menu = getSlideMenuId();
    // Only the slide menu id search gets a search box. The stub is inflated only here, so other
    // pages have no EditText and mEditText stays null, which the reuse path checks.
    if (null != slide_menu && slide_menu.equals("search")) {
      final ViewStub mViewStub = (ViewStub) mLayout.findViewById(R.id.viewstub);
      mViewStub.inflate();
      mEditText = (EditText) mLayout.findViewById(R.id.editText1);
      // Any editor action, whatever its id, submits the current text and moves focus to the
      // WebView.
      mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            processSearch(v.getText().toString());
            mWebView.requestFocus();
            return true;
          }
      });
      final ImageButton mClearButton = (ImageButton) mLayout.findViewById(R.id.imageButton1);
      mClearButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            mEditText.setText("");
            mEditText.requestFocus();
            H.showKeyboard(mEditText);
            mWebView.loadUrl("about:blank");
          }
      });
      // Only afterTextChanged does work: the clear button is visible exactly while the box holds
      // text.
      mEditText.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          };

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
          };

          @Override
          public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
              mClearButton.setVisibility(View.VISIBLE);
            } else {
              mClearButton.setVisibility(View.GONE);
            }
          }
      });
      // 500 ms later, a keyword passed in as extra data is put in the box and searched at once;
      // with none, the keyboard is shown for typing.
      mEditText.postDelayed(new Runnable() {
          public void run() {
            String keyword = getExtraData();
            if (TextUtils.isEmpty(keyword)) {
              H.showKeyboard(mEditText);
            } else {
              mEditText.setText(keyword);
              processSearch(keyword);
              mWebView.requestFocus();
            }
          }
      }, 500);
    }

    mPtrWebView = (PullToRefreshWebView) mLayout.findViewById(R.id.webView);
    mPtrWebView.setScrollingWhileRefreshingEnabled(true);
    mPtrWebView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<WebView>() {

        @Override
        public void onPullEvent(PullToRefreshBase<WebView> refreshView, PullToRefreshBase.State state,
                PullToRefreshBase.Mode direction) {
          // Releasing past the threshold or returning to rest both clear the page's active item.
          if (PullToRefreshBase.State.RELEASE_TO_REFRESH == state || PullToRefreshBase.State.RESET == state) {
            clearActiveItem();
          }
        }

    });
    // The listener is kept in mOnRefreshListener so RefreshHandler.START can call it directly.
    // Each refresh queues a STOP after MAX_REFRESH_DELAY, so the spinner ends after 5 s even if
    // the page never calls stopRefresh.
    mPtrWebView.setOnRefreshListener(mOnRefreshListener = new PullToRefreshBase.OnRefreshListener<WebView>() {

        @Override
        public void onRefresh(PullToRefreshBase<WebView> refreshView) {
          if (mRefreshHandler != null) {
            mRefreshHandler.sendEmptyMessageDelayed(RefreshHandler.STOP, RefreshHandler.MAX_REFRESH_DELAY);
          }
          // Local file pages are reloaded by running the normal load path again through
          // onViewStateRestored(null); remote pages are asked to reload their own data through the
          // JavaScript bridge, which does nothing when bridgeHandlers is falsy.
          if (mWebView.getOriginalUrl().startsWith("file")) {
            onViewStateRestored(null);
          } else {
            executJs("bridgeHandlers && bridgeHandlers.reloadData()");
          }

          // The header image switches to the loading drawable and spins with a 2500 ms rotation;
          // RefreshHandler.STOP puts the idle drawable back.
          ImageView imageView = (ImageView) refreshView.findViewById(R.id.pull_to_refresh_image);
          imageView.setAdjustViewBounds(true);
          imageView.setImageResource(R.drawable.pull_to_refresh_ic_loading);
          imageView.startAnimation(H.getRotateAnimation(2500));
        }

    });
    // Bound to the main looper, so messages sent from any thread change the pull-to-refresh view
    // on the UI thread.
    mRefreshHandler = new RefreshHandler(getActivity().getMainLooper(), mPtrWebView);
    mWebView = mPtrWebView.getRefreshableView();
    configTowerWebView(mWebView);

    ImageButton leftButton = (ImageButton) mLayout.findViewById(R.id.titlebar_btn_left);
    // The bottom page of the stack opens the slide menu from its left button and keeps it in
    // mMenuButton for the red dot; pages above it get a back arrow that pops.
    if (IsStackBottom()) {
      mMenuButton = leftButton;
      mMenuButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (mWebViewUIHelper != null) {
              mWebViewUIHelper.showMenu();
            }
          }
      });
    } else {
      leftButton.setImageResource(R.drawable.titlebar_btn_back);
      leftButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (mWebViewUIHelper != null) {
              mWebViewUIHelper.pop();
            }
          }
      });
    }

    // The mask is hidden at once and the field cleared, so setLoadingMaskVisibility finds null
    // afterwards and skips its fade unless the field is set again.
    mLoadingMask = mLayout.findViewById(R.id.loadingMask);
    mLoadingMask.setVisibility(View.GONE);
    mLoadingMask = null;

    return mLayout;
  }

  @Override
  public WebView getWebView() {
    return mWebView;
  }

  @Override
  public ProgressBar getProgressBar() {
    return mProgressBar;
  }

  @Override
  public EditText getSearchEditText() {
    return mEditText;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
  }

  /**
   * A positive count sends a local broadcast that a notification arrived for the current team,
   * marked self; zero or a negative count removes the stored hasNotification flag and broadcasts
   * that notifications were cleared. For example, 3 sends the received action and 0 sends the
   * cleared one.
   */
  public void setBadgeNumber(int count) {
    if (count > 0) {
      Intent notificationIntent = new Intent("im.tower.android.action.notificationReceived");
      notificationIntent.putExtra("teamGuid", H.getCurrentTeam().getGuid());
      notificationIntent.putExtra("self", true);
      LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(TowerApplication.getInstance());
      lbm.sendBroadcast(notificationIntent);
    } else {
      LocalStorage.commitRemove("hasNotification");
      Intent intent = new Intent("im.tower.android.action.notificationCleared");
      LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(TowerApplication.getInstance());
      lbm.sendBroadcast(intent);
    }
  }

  /**
   * Every view-state restore loads the page URL or attachment again; the pull-to-refresh path for
   * file pages reuses this by passing null.
   */
  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);

    loadTowerUrlOrAttachment();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Fades the WebView from transparent to opaque over 600 ms after a reused layout comes back,
    // once per reuse.
    if (reloadneedanimation) {
      reloadneedanimation = false;
      ObjectAnimator animator = ObjectAnimator.ofFloat(mWebView, "alpha", 0, 1);
      animator.setDuration(600);
      animator.start();
    }
  }

  // Switches the pull-to-refresh mode and refreshing state on the given looper
  class RefreshHandler extends Handler {
    /**
     * ENABLE and DISABLE only switch the pull mode, START forces a refresh, and STOP ends one.
     */
    private static final int        ENABLE             = 0;
    private static final int        DISABLE            = 1;
    private static final int        START              = 2;
    private static final int        STOP               = 3;

    /**
     * Longest time in milliseconds a refresh may spin before a queued STOP ends it.
     */
    private static final int        MAX_REFRESH_DELAY  = 5000;

    private PullToRefreshWebView    mPullToRefreshWebView;

    public RefreshHandler(Looper looper, PullToRefreshWebView ptrWebView) {
      super(looper);
      mPullToRefreshWebView = ptrWebView;
    }

    @Override
    public void handleMessage(Message msg) {
      int action = msg.what;
      // Each message reads the current mode first, so setMode is called only when the mode
      // actually changes.
      PullToRefreshBase.Mode mode = mPullToRefreshWebView.getMode();

      switch (action) {
        case ENABLE:
          if (mode != PullToRefreshBase.Mode.PULL_FROM_START) {
            mPullToRefreshWebView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
          }
          break;
        case DISABLE:
          if (mode != PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY) {
            mPullToRefreshWebView.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);
          }
          break;
        case START:
          // Pending STARTs are dropped so a burst of requests gives one refresh; the listener is
          // then called by hand and a STOP is queued 5 s ahead as a limit.
          removeMessages(START);
          if (mode != PullToRefreshBase.Mode.PULL_FROM_START) {
            mPullToRefreshWebView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
          }
          mPullToRefreshWebView.setRefreshing(true);
          // PullToRefresh 2.1.1 calls the refresh listener only after a pull, not on setRefreshing.
          mOnRefreshListener.onRefresh(mPullToRefreshWebView);
          sendEmptyMessageDelayed(STOP, MAX_REFRESH_DELAY);
          break;
        case STOP:
          // Removing queued STOPs lets an early stop cancel the 5 s timeout and collapses repeated
          // stops into one. In RESET there is nothing to end; otherwise the header icon stops
          // spinning, gets its idle drawable back, and the WebView returns to the top.
          removeMessages(STOP);
          if (mPullToRefreshWebView.getState() != PullToRefreshBase.State.RESET) {
            ImageView imageView = (ImageView) mPullToRefreshWebView.findViewById(R.id.pull_to_refresh_image);
            if (imageView != null) {
              imageView.clearAnimation();
              imageView.setImageResource(R.drawable.ic_pull_to_refresh);
              mPullToRefreshWebView.onRefreshComplete();
              mPullToRefreshWebView.getRefreshableView().setScrollY(0);
            }
          }
          break;
      }
    }

  }

  @Override
  public void enablePullToRefresh() {
    // Mode switches go through the handler and are ignored before onCreateView has created it.
    if (mRefreshHandler != null) {
      mRefreshHandler.sendEmptyMessage(RefreshHandler.ENABLE);
    }
  }

  @Override
  public void disablePullToRefresh() {
    if (mRefreshHandler != null) {
      mRefreshHandler.sendEmptyMessage(RefreshHandler.DISABLE);
    }
  }

  /**
   * The visibility argument is not read: any call with a mask present fades it out over 300 ms and
   * removes it from its parent when the animation ends. The field is nulled first, so a second
   * call does nothing.
   */
  @Override
  public void setLoadingMaskVisibility(int visibility) {
    if (mLoadingMask != null) {
      final View loadingMask = mLoadingMask;
      mLoadingMask = null;
      final AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
      anim.setDuration(300);
      anim.setFillAfter(true);
      anim.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation anim) {
          }

          @Override
          public void onAnimationRepeat(Animation anim) {
          }

          @Override
          public void onAnimationEnd(Animation anim) {
            ((ViewGroup) loadingMask.getParent()).removeView(loadingMask);
          }
      });
      mActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            loadingMask.startAnimation(anim);
          }
      });
    }
  }

  @Override
  public void setProgressDone() {
    super.setProgressDone();
    // Only a visible bar is finished: it jumps to 100, fades over 300 ms, then becomes GONE, and
    // processSearch later makes it VISIBLE again.
    if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
      final ProgressBar progressBar = mProgressBar;
      progressBar.setProgress(100);
      final AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
      anim.setDuration(300);
      anim.setFillAfter(true);
      anim.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation anim) {
          }

          @Override
          public void onAnimationRepeat(Animation anim) {
          }

          @Override
          public void onAnimationEnd(Animation anim) {
            progressBar.setVisibility(View.GONE);
          }
      });
      mActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            progressBar.startAnimation(anim);
          }
      });
    }
  }

  @Override
  public void setRightButton(JSONObject options) throws JSONException {
    // Reads action and enabled before switching threads; a missing key throws JSONException to the
    // caller before the button's look changes.
    mRightButton = (ImageButton) mLayout.findViewById(R.id.titlebar_btn_right);
    mRightButtonAction = options.getString("action");
    final boolean enabled = options.getBoolean("enabled");
    mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Actions containing .edit get the edit icon; any other action gets the checkmark.
          if (mRightButtonAction.indexOf(".edit") > -1) {
            mRightButton.setImageResource(R.drawable.ic_edit_46x16);
          } else {
            mRightButton.setImageResource(R.drawable.titlebar_btn_checkmark);
          }
          mRightButton.setEnabled(enabled);
          mRightButton.setVisibility(View.VISIBLE);
          mRightButton.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View view) {
                // The stored action string runs as page JavaScript; on the notification list the
                // helper is also told to clear notifications.
                executJs(mRightButtonAction);
                if (IsNotificationList()) {
                  if (mWebViewUIHelper != null) {
                    mWebViewUIHelper.clearNotification();
                  }
                }
              }

          });
          // Shrinks and centers the title when it would overlap the buttons, reserving 2 button
          // widths, or 4 when the more button is visible. Example: layout 720 px, button 96 px,
          // more visible gives 720 - 4 × 96 = 336 px, so a 400 px title is cut to 336; a narrower
          // title is left alone.
          int buttonNum = 2;
          View more = mLayout.findViewById(R.id.titlebar_btn_more);
          if (more != null && more.getVisibility() == View.VISIBLE) {
            buttonNum = 4;
          }
          int max = mLayout.getWidth() - (mRightButton.getLayoutParams().width * buttonNum);
          TextView view = (TextView) mLayout.findViewById(R.id.title);
          if (max < view.getWidth()) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.width = max;
            view.setGravity(Gravity.CENTER);
            view.setLayoutParams(lp);
            view.requestLayout();
          }
        }
    });
  }

  @Override
  public void setRightButtonEnabled(final boolean enabled) {
    // Does nothing until setRightButton or displayAttachment has found the button.
    if (mRightButton != null) {
      mActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            mRightButton.setEnabled(enabled);
          }
      });
    }
  }

  @Override
  protected void enableNotificationRedDot() {
    // Only the stack-bottom page sets mMenuButton, so pages with a back arrow ignore red dot
    // changes.
    if (mMenuButton != null) {
      mMenuButton.setImageResource(R.drawable.titlebar_btn_menu_with_reddot);
    }
  }

  @Override
  protected void disableNotificationRedDot() {
    if (mMenuButton != null) {
      mMenuButton.setImageResource(R.drawable.titlebar_btn_menu);
    }
  }

  @Override
  protected void displayAttachment() {
    super.displayAttachment();
    // Attachment pages turn the right button into a download button; a path not starting with http
    // is prefixed with H.getHost(), so /files/a.pdf becomes the host followed by /files/a.pdf.
    mRightButton = (ImageButton) mLayout.findViewById(R.id.titlebar_btn_right);
    mRightButton.setEnabled(true);
    mRightButton.setImageResource(R.drawable.ic_download_dark);
    mRightButton.setVisibility(View.VISIBLE);
    mRightButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(final View arg0) {
          String absUri = getPath();
          if (!absUri.startsWith("http")) {
            absUri = H.getHost() + absUri;
          }
          LOG.d(TAG, "absUri:" + absUri + " title:" + getTitle() + " mime:" + getMime());
          H.download(absUri, getTitle(), getMime());
        }
    });
  }

  @Override
  public void startRefresh() {
    if (mRefreshHandler != null) {
      mRefreshHandler.sendEmptyMessage(RefreshHandler.START);
    }
  }

  @Override
  public void stopRefresh() {
    if (mRefreshHandler != null) {
      mRefreshHandler.sendEmptyMessage(RefreshHandler.STOP);
    }

    // The STOP is only queued, while the redraw is asked for right away.
    forceWebViewRedraw(true);
  }

  /**
   * Puts plain text in a minimal HTML page inside pre, HTML-escaping it first so markup shows
   * literally, e.g. a<b becomes a&lt;b. A null text comes out as the word null, since
   * StringBuilder appends a null String that way.
   */
  protected String wrapTextInHtml(String text) {
    return new StringBuilder("<!DOCTYPE html>").append("<html>").append("<body>").append("<pre>")
            .append(text == null ? null : TextUtils.htmlEncode(text)).append("</pre>")
            .append("</body>").append("</html>").toString();
  }

  public static String getLuciferPath() {
    return "lucifer";
  }

  /**
   * These team paths embed the current team's guid, e.g. guid abc gives teams/abc/progress, and
   * need H.getCurrentTeam() to return a team.
   */
  public static String getProgressesPath() {
    return "teams/" + H.getCurrentTeam().getGuid() + "/progress";
  }

  public static String getProjectsPath() {
    return "teams/" + H.getCurrentTeam().getGuid() + "/projects";
  }

  public static String getNotificationsPath() {
    return "teams/" + H.getCurrentTeam().getGuid() + "/notifications";
  }

  public static String getCalendarPath() {
    return "teams/" + H.getCurrentTeam().getGuid() + "/calendar_events";
  }

  public static String getSettingsPath() {
    return "settings";
  }

  /**
   * Shows the more button; the first tap builds a PopupMenu whose item ids are the list indexes,
   * so the click handler maps an id back with items.get(id). Because menu and listener are built
   * only while mPopupMenu is null, later calls keep the menu and item list from that first tap.
   */
  @Override
  public void setupMoreMenu(final List<MoreMenuItem> items) {
    final ImageButton ib = (ImageButton) mLayout.findViewById(R.id.titlebar_btn_more);
    mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ib.setVisibility(View.VISIBLE);
          ib.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(final View v) {
                if (mPopupMenu == null) {
                  mPopupMenu = new PopupMenu(mActivity, v);

                  Menu mMenu = mPopupMenu.getMenu();
                  for (int i = 0; i < items.size(); i++) {
                    MoreMenuItem item = items.get(i);
                    mMenu.add(Menu.NONE, i, Menu.NONE, item.label);
                  }

                  mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                      @Override
                      public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        MoreMenuItem mMoreMenuItem = items.get(id);
                        // RES_DELETABLE and RES_MOVEABLE names start the native delete or move;
                        // any other item calls the page's bridgeHandlers entry named by its
                        // action, e.g. action share runs bridgeHandlers["share"]().
                        if (mMoreMenuItem.name.equals(RES_DELETABLE)) {
                          delete();
                        } else if (mMoreMenuItem.name.equals(RES_MOVEABLE)) {
                          move();
                        } else {
                          String action = "bridgeHandlers[\"" + mMoreMenuItem.action + "\"]()";
                          executJs(action);
                        }
                        return true;
                      }

                      private void delete() {
                        if (mPresentingResource != null) {
                          // Only asks for confirmation: the DELETE request runs in this fragment's
                          // onClick, which is registered as the positive-button listener, while No
                          // just closes the dialog.
                          String confirmStr = getString(R.string.confirm_deleting);
                          new AlertDialog.Builder(mActivity).setMessage(confirmStr).setPositiveButton(android.R.string.yes, PageFragment.this)
                                  .setNegativeButton(android.R.string.no, null).show();
                        }
                      }

                      @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                      private void move() {
                        // Opens project selection for a result with request code 4; from Jelly
                        // Bean on it slides up through ActivityOptions, and older versions use the
                        // default transition.
                        Intent intent = new Intent(mActivity, SelectProjectActivity.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                          Bundle options = ActivityOptions.makeCustomAnimation(mActivity, R.anim.slide_up, R.anim.static_300).toBundle();
                          mActivity.startActivityForResult(intent, 4, options);
                        } else {
                          mActivity.startActivityForResult(intent, 4);
                        }
                      }
                  });
                  mPopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                      @Override
                      public void onDismiss(PopupMenu menu) {
                        isPopupMenuShowing = false;
                      }
                  });
                }

                mPopupMenu.show();
                isPopupMenuShowing = true;
              }
          });
          // Reserves two button widths, unlike setRightButton, which reserves four when this more
          // button is visible.
          int buttonNum = 2;
          int max = mLayout.getWidth() - (ib.getLayoutParams().width * buttonNum);
          TextView view = (TextView) mLayout.findViewById(R.id.title);
          if (max < view.getWidth()) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.width = max;
            view.setGravity(Gravity.CENTER);
            view.setLayoutParams(lp);
            view.requestLayout();
          }
        }
    });
  }

  /**
   * Stores the resource Bundle and offers Delete, Move, both or neither depending on its two
   * booleans; with both false the more button still appears, with a menu of no entries.
   */
  @Override
  public void setupFakeMenu(Bundle res) {
    mPresentingResource = res;

    List<MoreMenuItem> mItems = new ArrayList<MoreMenuItem>();

    if (mPresentingResource.getBoolean(RES_DELETABLE)) {
      MoreMenuItem item = new MoreMenuItem();
      item.label = getString(R.string.delete);
      item.name = RES_DELETABLE;
      mItems.add(item);
    }

    if (mPresentingResource.getBoolean(RES_MOVEABLE)) {
      MoreMenuItem item = new MoreMenuItem();
      item.label = getString(R.string.move);
      item.name = RES_MOVEABLE;
      mItems.add(item);
    }

    setupMoreMenu(mItems);
  }

  private void hideFakeMenu(final Runnable callback) {
    // The popup is dismissed only when open; callback then runs on the UI thread, and a null
    // callback skips that step.
    if (isPopupMenuShowing) {
      mPopupMenu.dismiss();
    }
    if (callback != null) {
      mActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            callback.run();
          }
      });
    }
  }

  public void onMoveToProjectSelected(final String projectGuid, final String projectName) {
    if (mPresentingResource != null) {
      CustomToast.showDoing(mActivity, getString(R.string.moving));

      String endpoint = mPresentingResource.getString("res_type_plural") + "/" + mPresentingResource.getString("res_guid")
              + "/move/" + projectGuid;
      ApiClient.getInstance().put(endpoint, null, new JsonHttpResponseHandler() {
          @Override
          public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
            CustomToast.hideAll(mActivity);
            Bundle args = new Bundle();
            args.putString("path", "/mobile_app/projects/show/");
            args.putString("title", projectName);
            args.putString("context", "{ project: { guid: \"" + projectGuid + "\" } }");

            if (mWebViewUIHelper != null) {
              mWebViewUIHelper.getSlideMenu().selectItemProjects();
              mWebViewUIHelper.push(args);
            }
          }

          @Override
          public void onFailure(int statusCode, Header[] headers, String str, Throwable tr) {
            CustomToast.showFailure(mActivity, getString(R.string.move_failed));
            H.l(str, "performLogin", tr);
          }
      });
    }
  }

  /**
   * Hides the keyboard, shows the progress bar that setProgressDone later fades, and loads the
   * page path with the keyword query-encoded, e.g. hello world becomes ?keyword=hello%20world.
   */
  private void processSearch(String keyword) {
    H.hideKeyboard(mEditText);
    if (mProgressBar != null) {
      mProgressBar.setVisibility(View.VISIBLE);
    }
    mWebView.loadUrl(getAbsoluteUri(getPath()) + "?keyword=" + Uri.encode(keyword));

  }

  @Override
  public void setTitle(final String title) {
    // Posting to mLayout makes the change run on the UI thread; before the layout exists the call
    // does nothing.
    if (mLayout != null) {
      mLayout.post(new Runnable() {
          public void run() {
            TextView titleView = (TextView) mLayout.findViewById(R.id.title);
            titleView.setText(title);
          }
      });
    }
  }

  @Override
  public void hideRightButton() {
    if (mLayout != null) {
      mLayout.post(new Runnable() {

          @Override
          public void run() {
            // The more button is hidden only if not already GONE, closing an open popup first; the
            // right button is hidden the same way.
            View more = mLayout.findViewById(R.id.titlebar_btn_more);
            if (more != null) {
              if (more.getVisibility() != View.GONE) {
                hideFakeMenu(null);
                more.setVisibility(View.GONE);
              }
            }
            View right = mLayout.findViewById(R.id.titlebar_btn_right);
            if (right != null) {
              if (right.getVisibility() != View.GONE) {
                right.setVisibility(View.GONE);
              }
            }
          }
      });
    }
  }

  @Override
  public void showSimditorToolbar(final JSONObject params) {
    if (mLayout != null) {
      mLayout.post(new Runnable() {
          @Override
          public void run() {
            // The toolbar object is created once and reused; each command is sent to the page as
            // bridgeHandlers["doSimditorCommand"] with the command placed in a quoted JS string.
            if (mSimditor == null) {
              mSimditor = new Simditor() {

                  @SuppressLint("NewApi")
                  @Override
                  public void doSimditorCommand(String command) {
                    final String action = "bridgeHandlers[\"doSimditorCommand\"](\"" + command + "\")";
                    execjs(mWebView, action);
                  }

              };
            }
            mSimditor.showSimditorToolbar(mLayout, params);
          }
      });
    }
  }

  @Override
  public void dismissSimditorToolbar() {
    // Nothing to dismiss before showSimditorToolbar has created the toolbar.
    if (mLayout != null && mSimditor != null) {
      mLayout.post(new Runnable() {
          @Override
          public void run() {
            mSimditor.dismiss();
          }
      });
    }
  }

  @Override
  public void updateSimditorButton(final JSONObject params) {
    if (mLayout != null) {
      mLayout.post(new Runnable() {
          @Override
          public void run() {
            if (mSimditor != null) {
              mSimditor.updateSimditorButton(params);
            }
          }
      });
    }
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    String guid = mPresentingResource.getString("res_guid");
    String typePlural = mPresentingResource.getString("res_type_plural");
    String endpoint = typePlural + "/" + guid;
    ApiClient.getInstance().delete(endpoint, new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
          Toast.makeText(mActivity, R.string.deleted_successfully, Toast.LENGTH_SHORT).show();
          if (mWebViewUIHelper != null) {
            mWebViewUIHelper.popAndRefresh();
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String str, Throwable tr) {
          // The exact exception class picks the message: HttpResponseException shows error_500,
          // UnknownHostException shows error_connection, and any other class, subclasses included,
          // shows error_client.
          int res = tr.getClass() == HttpResponseException.class ? R.string.error_500
                  : tr.getClass() == UnknownHostException.class ? R.string.error_connection : R.string.error_client;

          Toast.makeText(mActivity, res, Toast.LENGTH_SHORT).show();
          H.l(str, "performLogin", tr);
        }
    });
  }
}
