package im.tower.android.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import im.tower.android.H;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The app's image downloader: Universal Image Loader's default downloader, sending
 * the login cookie with each image request.
 */
public class TowerImageDownloader extends BaseImageDownloader {

    public TowerImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        HttpURLConnection connection = super.createConnection(url, extra);
        // The header is computed again for every connection from this image's URL, not kept in the
        // downloader.
        connection.setRequestProperty("Cookie", H.getCookie(url));
        return connection;
    }
}
