/*
 * Keeps a disk cache of fetched text resources and saved page state, each file named by the
 * MD5-based name of its URL inside a WebViewCache folder under the app's cache directory. A miss
 * in getWebResourceResponse posts a task to the WebView that downloads the URL with the shared
 * HTTP client and saves the body, so only later requests are served from disk. wirteState and
 * loadState keep a Bundle as marshalled Parcel bytes in a sibling file with a .journal suffix.
 */
package im.tower.android.webview;

import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import im.tower.android.H;
import im.tower.android.TowerApplication;
import im.tower.android.debug.DebugActivity;
import im.tower.android.util.LOG;
import im.tower.android.view.TowerWebView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.Header;

public class TowerWebViewCache {
    private static final int BUFFER_SIZE = 1024 * 4;
    private static final String TAG = "TowerWebViewCache";
    
    private final String mCacheFilePath;
    private static TowerWebViewCache mTowerWebViewCache;
    private static String CacheDir = "WebViewCache/";
    private AsyncHttpClient client;
    private FileNameGenerator mFileNameGenerator = new Md5FileNameGenerator();
    
    /**
     * Prefers external cache storage and falls back to internal storage when it is unavailable.
     * The stored path ends with a separator so hashed names can be appended directly.
     */
    private TowerWebViewCache() {
    	File dir = TowerApplication.getInstance().getExternalCacheDir();
    	if (dir == null) {
    		dir = TowerApplication.getInstance().getCacheDir();
    	}
    	mCacheFilePath = dir.getAbsolutePath() + File.separator + CacheDir;
    	File file = new File(mCacheFilePath);
    	file.mkdir();
    	client = new AsyncHttpClient();
        client.addHeader("User-Agent", TowerWebView.getUserAgent());
    }
    
    /**
     * Lazily creates the single instance on first call; every cache method shares its directory
     * path and HTTP client.
     */
    public static TowerWebViewCache getInstance()
    {
    	if (mTowerWebViewCache == null)
    		mTowerWebViewCache = new TowerWebViewCache();
    	
		return mTowerWebViewCache;
    }
    
    public void saveCache(String url, String html) {
        String key = mCacheFilePath + mFileNameGenerator.generate(url);
        DebugActivity.writefile(key, html);
    }

    /**
     * Reads line by line and appends a newline after each line, so CRLF endings become LF and a
     * trailing newline is always added; an empty file gives "". Returns null when nothing is
     * cached or reading fails.
     */
    public String getCache(String url) {
    	String key = mCacheFilePath + mFileNameGenerator.generate(url);
    	File cacheFile = new File(key);
    	if (cacheFile.exists()) {
			try {
				FileInputStream fin= new FileInputStream(cacheFile);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
				String line;
				StringBuilder sb = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");	
				}
				reader.close();
				return sb.toString();
			} catch (FileNotFoundException e) {
				LOG.d(TAG, "getCache FileNotFoundException " + url);
				e.printStackTrace();
			} catch (IOException e) {
				LOG.d(TAG, "getCache IOException " + url);
				e.printStackTrace();
			}
    	} 
    	
		return null;
    }
    
    /**
     * On a hit, the open file stream becomes the response body with the caller's MIME type and
     * UTF-8. On a miss it returns null so the WebView loads the resource itself, and it posts a
     * TowerRunnable to the view's queue to fetch the resource for next time.
     */
    public WebResourceResponse getWebResourceResponse(WebView view, String url, String type)
    {
    	String key = mCacheFilePath + mFileNameGenerator.generate(url);
    	File cacheFile = new File(key);
    	if (cacheFile.exists()) {
			try {
				FileInputStream fin= new FileInputStream(cacheFile);
				return new WebResourceResponse(type, "UTF-8", fin);
			} catch (FileNotFoundException e) {
				LOG.d(TAG, "getCache FileNotFoundException " + url);
				e.printStackTrace();
			}
    	}else 
    	{
    		view.post(new TowerRunnable(url));
    	}
    	
    	return null;
    }

    class TowerRunnable implements Runnable {
    	private String url;

    	public  TowerRunnable(String url) {
    		this.url =  url;
    	}

		public void run() {
			getFileFromTower(this.url);
		}
	};
    
    /**
     * Sets the shared client's Cookie header to what H.getCookie returns for this URL, then issues
     * an asynchronous GET. A successful body is stored with saveCache; a failure is only logged.
     */
    public void getFileFromTower(final String url){
        if (url == null)
        return;
        client.addHeader("Cookie", H.getCookie(url));
        client.get(url, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                TowerWebViewCache.getInstance().saveCache(url, responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                Log.e("-w-", responseString, e);
            }
        });
    }
    
    
    /**
     * Flattens the Bundle into a Parcel and writes the marshalled bytes to the URL's .journal
     * file. Any error is logged, and the Parcel is recycled either way.
     */
    public void wirteState(Bundle outState, String url)
    {
    	Parcel p = Parcel.obtain();
        try {
            String key = mCacheFilePath + mFileNameGenerator.generate(url) +".journal";
            outState.writeToParcel(p, 0);
            File stateJournal = new File(key);
            FileOutputStream fout = new FileOutputStream(stateJournal);
            fout.write(p.marshall());
            fout.close();
        } catch (Throwable t) {
            LOG.e(TAG, "Failed to save persistent state", t);
        } finally {
            p.recycle();
        }
    }
    
    public Bundle loadState(String url)
    {
		final Parcel parcel = Parcel.obtain();
		FileInputStream stream = null;
		try {
			String key = mCacheFilePath + mFileNameGenerator.generate(url) +".journal";
			final File stateJournal = new File(key);
			stream = new FileInputStream(stateJournal);
			final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

			final byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			// Collects the whole journal in 4 KiB chunks before unmarshalling.
			while ((len = stream.read(buffer)) > 0) {
				byteStream.write(buffer, 0, len);
			}
			final byte[] bytes = byteStream.toByteArray();

			parcel.unmarshall(bytes, 0, bytes.length);
			// After unmarshall, the read position must be rewound to 0 for readBundle to read from
			// the start.
			parcel.setDataPosition(0);
			final Bundle state = parcel.readBundle();
			// A missing file, a null or empty Bundle, and any other failure all give null, so
			// callers get either a non-empty state or null.
			if (state == null || state.isEmpty()) {
				return null;
			} else {
				return state;
			}
		} catch (final FileNotFoundException e) {
			return null;
		} catch (final Throwable t) {
			LOG.e(TAG, "Failed to recover state!", t);
			return null;
		} finally {
			parcel.recycle();
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
    }
    
    /**
     * Rebuilds the same directory path as the constructor without creating the instance, so the
     * two must stay in step. The whole folder, journals included, is passed to
     * DebugActivity.delFolder.
     */
    public static void ClearCaches() {
    	File dir = TowerApplication.getInstance().getExternalCacheDir();
    	if (dir == null) {
    		dir = TowerApplication.getInstance().getCacheDir();
    	}
    	String mCacheFilePath = dir.getAbsolutePath() + File.separator + CacheDir;
    	DebugActivity.delFolder(mCacheFilePath);
    }
}
