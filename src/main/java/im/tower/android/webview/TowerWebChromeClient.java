/*
 * Routes WebView chrome callbacks to the page fragment given at construction. File-chooser
 * requests go to the page's UI helper, load progress is mapped onto the page's progress bar, and
 * console output is suppressed outside dev builds.
 */
package im.tower.android.webview;

import android.net.Uri;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import im.tower.android.H;

public class TowerWebChromeClient extends WebChromeClient {
    private static final String TAG = "TowerWebChromeClient";
    private IPageFragment page;

    public TowerWebChromeClient(IPageFragment page){
        this.page = page;
    }

    /**
     * The undocumented magic method override
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        openFileChooser(uploadMsg, "image/*");
    }

    /**
     * The undocumented magic method override
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        openFileChooser(uploadMsg, acceptType, null);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        if (page.getWebViewUIHelper() != null) {
            page.getWebViewUIHelper().openFileChooser(uploadMsg, acceptType, capture);
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        ProgressBar mProgressBar = page.getProgressBar();
        if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
            if (page.isAttachmentRequest()) {
                // Progress starts at 20 and scales linearly. An attachment load reaches 100 (50%
                // gives 60), while other pages top out at 60 here (50% gives 40).
                mProgressBar.setProgress((int) Math.round(20 + (newProgress * 0.8)));
            } else {
                mProgressBar.setProgress((int) Math.round(20 + (newProgress * 0.4)));
            }
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Returning true marks the message as handled, so default console logging happens only
        // when H.isDev() is true.
        return !H.isDev();
    }

    //call when Title received
    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
    }
}
