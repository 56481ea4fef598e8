/*
 * Steers navigation and loading for the app's WebView on behalf of the given page fragment. URLs
 * outside tower.im that don't start with H.getHost() are handed to other apps. Load errors show a
 * bundled error page and reset the page's refresh and progress state. Requests for .css and .js
 * are answered from TowerWebViewCache when a copy exists, and page completion is forwarded to the
 * page.
 */
package im.tower.android.webview;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import im.tower.android.H;
import im.tower.android.util.LOG;

import java.util.Locale;

public class TowerWebViewClient extends WebViewClient {

    private static final String TAG = "TowerWebViewClient";
    private IPageFragment page;

    public TowerWebViewClient(IPageFragment page){
        this.page = page;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        LOG.e(TAG, "onReceivedError:" + errorCode + " description:" + description + " failingUrl:" + failingUrl);
        // A proxy authentication error starts the UI helper's two-factor flow instead of showing
        // the error page. Every other code loads the local error page and restores the refresh and
        // progress controls.
        switch (errorCode) {
            case ERROR_PROXY_AUTHENTICATION:
                if (page.getWebViewUIHelper() != null) {
                    page.getWebViewUIHelper().TwoFactorAuth(page);
                }
                break;
            default:
                view.loadUrl("file:///android_asset/error.html");
                page.stopRefresh();
                page.setProgressDone();
                page.enablePullToRefresh();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // External links are handed to another app
        if (!isTowerHost(url) && !url.startsWith(H.getHost()) && !url.equals("about:blank")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                page.getActivity().startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
            }
        }
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    	String type = null;
    	WebResourceResponse webResourceResponse = null;
    	// Below Lollipop this is the only intercept callback. On newer versions the request
    	// overload does the lookup, and the framework's default for that overload calls this one,
    	// so the check keeps the cache from being consulted twice.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
	    	if ((type = getType(url)) != null) 
	    	{
	    		webResourceResponse = TowerWebViewCache.getInstance().getWebResourceResponse(view, url, type);
	    		if (webResourceResponse != null)
	    			return webResourceResponse;
	    	} 
    	}
    	
    	webResourceResponse = super.shouldInterceptRequest(view, url);
        return webResourceResponse;    	
    }

    @Override
    @SuppressLint("NewApi")
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        LOG.d(TAG, "new shouldInterceptRequest:" +  request.getUrl());
        String url = request.getUrl().toString();
        WebResourceResponse webResourceResponse = null;
        String type = null;
        if ((type = getType(url)) != null) 
        {
            webResourceResponse = TowerWebViewCache.getInstance().getWebResourceResponse(view, url, type);
            if (webResourceResponse != null)
                return webResourceResponse;
        }
        webResourceResponse = super.shouldInterceptRequest(view, request);
        return webResourceResponse;
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        page.onPageFinished(view, url);
    }
    
    /**
     * Matches tower.im and its subdomains only: app.tower.im passes, eviltower.im does not.
     * Lowercasing with a fixed locale keeps the check independent of device language, and a URL
     * without a host, such as mailto:, gives false.
     */
    private static boolean isTowerHost(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        return host.equals("tower.im") || host.endsWith(".tower.im");
    }

    /**
     * A plain suffix test, so a URL with a query such as app.js?v=2 returns null and bypasses the
     * cache.
     */
    private String getType(String url)
    {
    	if (url.endsWith(".css")) {
    		return "text/css";
    	} else if (url.endsWith(".js")) {
    		return "text/javascript";
    	}
    	
    	return null;
    }
}
