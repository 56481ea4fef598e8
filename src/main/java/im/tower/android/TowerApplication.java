/*
 * On process start, stores the application context in a static field, configures the shared
 * ImageLoader, enables WebView cookies, starts push handling and sets an analytics option. Static
 * getters expose that context, which is null until onCreate has run, and a string cache built on
 * first use.
 */
package im.tower.android;

import android.app.Application;
import android.content.Context;
import android.support.v4.util.LruCache;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.analytics.MobclickAgent;

import im.tower.android.push.PushManager;
import im.tower.android.util.TowerImageDownloader;

public class TowerApplication extends Application {

    protected static Context sApplicationContext;
    protected static LruCache<String, String> sApplicationCache;

    @Override
    public void onCreate() {
        super.onCreate();
        sApplicationContext = getApplicationContext();
        //Init ImageLoader
        ImageLoaderConfiguration imageLoaderConfiguration
                = new ImageLoaderConfiguration.Builder(sApplicationContext)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .imageDownloader(new TowerImageDownloader(sApplicationContext))
                .build();
        ImageLoader.getInstance().init(imageLoaderConfiguration);
        // The cookie sync manager is created before cookies are enabled on the WebView cookie
        // manager.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
        //Push
        PushManager.getInstance().init();

        // Turns off the analytics library's automatic per-activity duration tracking.
        MobclickAgent.openActivityDurationTrack(false);
    }

    public static Context getInstance(){
        return sApplicationContext;
    }

    public static LruCache<String, String> getCache() {
        if (sApplicationCache == null) {
            // The cap counts value characters, not bytes or keys: a 10-character value costs 10,
            // and at most 1024 * 1024 characters of values are kept before the least recently used
            // entries are evicted.
            sApplicationCache = new LruCache<String, String>(1024 * 1024) {
                @Override
                protected int sizeOf(String key, String value) {
                    return value.length();
                }
            };
        }
        return sApplicationCache;
    }
}
