/*
 * A full-screen image gallery built from a JSON array passed as an intent extra, with one pager
 * page per array entry holding its URL, title and selected flag. The top bar and filename label
 * fade out five seconds after launch or after the last touch on them, and also when a page drag
 * begins. A tap on an image, handled by ImageFragment, toggles them. The save-as button writes the
 * bitmap of the current page as a JPEG into the public Downloads directory on a background task.
 * mIsControlUiVisible records the last show or hide and decides what toggleControlUi does.
 */
package im.tower.android.imageviewer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import im.tower.android.CustomToast;
import im.tower.android.H;
import im.tower.android.R;
import im.tower.android.activities.BaseActivity;
import im.tower.android.util.ROM;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

@SuppressLint("InlinedApi")
public class GalleryActivity extends BaseActivity {
    public static final String ARG_SELECTED = "selected";
    public static final String ARG_TITLE = "title";
    public static final String ARG_URL = "url";

    /**
     * Starts true because the controls are visible at launch.
     */
    protected boolean mIsControlUiVisible = true;
    private int mAnimDuration;
    /**
     * Showing keeps only the layout-fullscreen flag, so content still lays out behind the status
     * bar while the status bar stays visible.
     */
    protected final int mShowControlUiFlag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    /**
     * Hiding adds FULLSCREEN to hide the status bar and LOW_PROFILE to dim the navigation buttons.
     */
    protected final int mHideControlUiFlag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
    private static final int AUTO_HIDE_DELAY_MILLIS = 5000;

    private PhotoViewPager mPager;
    private View mTopbar;
    private TextView mFilenameView;
    private ImagePagerAdapter mAdapter;

    private ImageButton mExportButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_activity);
        setupFullscreen();
        setupPager();
        setupButtons();

    }

    protected void setupFullscreen() {
        mPager = (PhotoViewPager) findViewById(R.id.pager);
        mTopbar = findViewById(R.id.topbar);
        mFilenameView = (TextView) findViewById(R.id.filename);

        mAnimDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // When ROM reports the issue, no system UI flags are set here or in show and hide, and the
        // top bar keeps its laid-out position.
        if(!ROM.hasIssueOnFullscreenWithoutFlagHideNav()) {
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            // move top bar below the status bar
            int statusBarHeightResId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            // getIdentifier returns 0 when no such resource exists, so the bar is moved only when
            // the platform defines the dimension.
            if (statusBarHeightResId > 0) {
                int statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightResId);
                mTopbar.setY(statusBarHeight);
            }
        }

        // A touch on the top bar or the filename restarts the five-second hide timer.
        mTopbar.setOnTouchListener(mDelayHideTouchListener);
        mFilenameView.setOnTouchListener(mDelayHideTouchListener);

    }

    protected void setupPager() {
        // Expects a JSON array of objects, each with url, title and selected keys; malformed JSON
        // or a missing key throws JSONException, which ends the activity.
        String jString = getIntent().getExtras().getString("extra_json_string");


        try {
            JSONArray args = new JSONArray(jString);
            ArrayList<Bundle> bundleList = new ArrayList<Bundle>(args.length());
            /*
             * opened image index
             */
            int initItemIndex = -1;
            for (int i = 0; i < args.length(); i++) {
                JSONObject arg = args.getJSONObject(i);

                Bundle pageBundle = new Bundle();

                String uri = arg.getString(ARG_URL);
                // Any URL not starting with "http" (this also covers "https") is treated as
                // relative and gets the host prepended, for example "/img/a.png" becomes host plus
                // "/img/a.png".
                if (!uri.startsWith("http")) {
                    uri = H.getHost() + uri;
                }

                pageBundle.putString(ARG_URL, uri);
                pageBundle.putString(ARG_TITLE, arg.getString(ARG_TITLE));

                boolean selected = arg.getBoolean("selected");
                pageBundle.putBoolean(ARG_SELECTED, selected);

                bundleList.add(pageBundle);

                // If several entries are selected the last one wins; if none is, initItemIndex
                // stays -1 and the pager stays on page 0.
                if (selected) {
                    initItemIndex = i;
                }
            }

            mAdapter = new ImagePagerAdapter(bundleList);
            mPager.setAdapter(mAdapter);
            // The adapter is also the page-change listener, so it updates the title on page
            // selection and hides the controls when a drag starts.
            mPager.setOnPageChangeListener(mAdapter);

            /*
             * Index is valid
             * Set current item
             */
            if (-1 < initItemIndex) {
                mPager.setCurrentItem(initItemIndex);
            }

            /*
             * First page gets no page change event
             * Trigger it to set the title
             */
            if (initItemIndex == 0) {
                // For any index above 0, setCurrentItem above already raises onPageSelected, which
                // sets the title.
                mAdapter.onPageSelected(initItemIndex);
            }
        } catch (JSONException e) {
            Log.e("-w-", "JSONException in ImageActivity#setupPager()", e);
            finish();
        }
    }

    public void setupButtons() {
        findViewById(R.id.titlebar_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mExportButton = (ImageButton) findViewById(R.id.titlebar_btn_save_as);
        mExportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.exportCurrentImage();
            }
        });
    }

    /**
     * Holds one argument Bundle per page; the state adapter creates an ImageFragment for each page
     * with that Bundle as its arguments and may drop and rebuild fragments for pages that are off
     * screen.
     */
    class ImagePagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        private ArrayList<Bundle> mPageArgs;

        public ImagePagerAdapter(ArrayList<Bundle> pageArgs) {
            super(getSupportFragmentManager());
            mPageArgs = pageArgs;
        }

        @Override
        public int getCount() {
            return mPageArgs.size();
        }

        @Override
        public Fragment getItem(int index) {
            // The page Bundle carries the URL, title and selected flag that ImageFragment reads.
            return Fragment.instantiate(GalleryActivity.this, ImageFragment.class.getName(), mPageArgs.get(index));
        }

        public void exportCurrentImage() {
            (new ExportTask()).execute();
        }

        /*
         * Saves the currently shown image to the downloads directory
         */
        class ExportTask extends AsyncTask<Void, Void, Boolean> {

            @Override
            protected void onPreExecute() {
                // The button stays disabled until onPostExecute, so the button cannot start a
                // second export while one is running.
                mExportButton.setEnabled(false);
                CustomToast.showDoing(GalleryActivity.this, GalleryActivity.this.getString(R.string.saving));
            }

            @Override
            protected Boolean doInBackground(Void... arg0) {
                // ImageFragment tags each PhotoView with its URL, so the current page's URL finds
                // that page's view.
                Bundle args = mPageArgs.get(mPager.getCurrentItem());
                String url = args.getString(ARG_URL);
                String filename = args.getString(ARG_TITLE);

                PhotoView photoView = (PhotoView) mPager.findViewWithTag(url);
                BitmapDrawable bd = (BitmapDrawable) photoView.getDrawable();

                // No drawable means nothing is shown yet, so the export fails without writing a
                // file.
                if (bd == null) {
                    return false;
                }

                Bitmap bitmap = bd.getBitmap();
                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // The page title is used as the file name.
                String filePath = downloadDir.getAbsolutePath() + "/" + filename;

                try {
                    String downloadDirPath = downloadDir.getCanonicalPath();
                    String targetPath = new File(filePath).getCanonicalPath();
                    // The resolved path must lie inside Downloads, so a title such as "../x.jpg"
                    // is rejected; the separator is appended so that a sibling directory whose
                    // name merely starts with the same text does not pass the prefix test.
                    if (!targetPath.startsWith(downloadDirPath + File.separator)) {
                        Log.e("-w-", "Invalid file name in ImagePagerAdapter#exportCurrentImage");
                        return false;
                    }

                    FileOutputStream out = new FileOutputStream(filePath);
                    // Always written as JPEG at quality 90, whatever extension the title has.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();

                    /**
                     * notify system to rescan new file
                     */
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    File f = new File(filePath);
                    Uri contentUri = Uri.fromFile(f);
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);
                } catch (FileNotFoundException e) {
                    Log.e("-w-", "FileNotFoundException in ImagePagerAdapter#exportCurrentImage", e);
                    return false;
                } catch (IOException e) {
                    Log.e("-w-", "IOException in ImagePagerAdapter#exportCurrentImage", e);
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // Runs on the UI thread after the task, so the button is enabled again whatever
                // the outcome.
                mExportButton.setEnabled(true);
                if (success) {
                    String msg = GalleryActivity.this.getString(R.string.save_success);
                    CustomToast.showSuccess(GalleryActivity.this, msg);
                } else {
                    String msg = GalleryActivity.this.getString(R.string.save_failed);
                    CustomToast.showFailure(GalleryActivity.this, msg);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Hiding starts as soon as a drag begins; the controls come back only through a tap on
            // an image.
            if (ViewPager.SCROLL_STATE_DRAGGING == state) {
                hideControlUi();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int index) {
            // Reads the title from the stored Bundle rather than the fragment, so this works even
            // before that page's fragment exists.
            String title = mPageArgs.get(index).getString(ARG_TITLE);
            mFilenameView.setText(title);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Starts the first auto-hide timer once the activity is set up, so the controls fade five
        // seconds after launch unless they are touched.
        delayedHide(AUTO_HIDE_DELAY_MILLIS);
    }

    @Override
    public void finish() {
        // Stops the shared ImageLoader's work before leaving; the transition call after
        // super.finish() gives the exit a slide_out animation and no enter animation.
        ImageLoader.getInstance().stop();
        super.finish();
        overridePendingTransition(0, R.anim.slide_out);
    }

    public void toggleControlUi() {
        if (mIsControlUiVisible) {
            hideControlUi();
        } else {
            showControlUi();
        }
    }

    public void showControlUi() {
        mTopbar.animate().alpha(1).setDuration(mAnimDuration);
        mFilenameView.animate().alpha(1).setDuration(mAnimDuration);

        if (!ROM.hasIssueOnFullscreenWithoutFlagHideNav()) {
            mPager.setSystemUiVisibility(mShowControlUiFlag);
        }

        // Showing restarts the timer, so revealed controls hide again five seconds later.
        delayedHide();
        mIsControlUiVisible = true;
    }

    public void hideControlUi() {
        mTopbar.animate().alpha(0).setDuration(mAnimDuration);
        mFilenameView.animate().alpha(0).setDuration(mAnimDuration);

        if (!ROM.hasIssueOnFullscreenWithoutFlagHideNav()) {
            mPager.setSystemUiVisibility(mHideControlUiFlag);
        }
        // Any hide already scheduled stays in place; when it runs it only hides the controls
        // again.
        mIsControlUiVisible = false;
    }

    /**
     * Created when the activity is constructed on the main thread, so the posted runnable runs
     * there and may touch views.
     */
    private Handler mHideControlUiHandler = new Handler();
    private Runnable mHideControlUiRunnable = new Runnable() {
        @Override
        public void run() {
            hideControlUi();
        }
    };

    View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            delayedHide(AUTO_HIDE_DELAY_MILLIS);
            // Returning false leaves the touch unconsumed, so clicks on the bar's buttons still
            // work.
            return false;
        }
    };

    /**
     * Schedules a call to hideControlUi() in [delay] milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis) {
        // Removing the pending runnable before posting keeps at most one hide scheduled, so each
        // touch pushes the deadline back.
        mHideControlUiHandler.removeCallbacks(mHideControlUiRunnable);
        mHideControlUiHandler.postDelayed(mHideControlUiRunnable, delayMillis);
    }

    public void delayedHide() {
        delayedHide(AUTO_HIDE_DELAY_MILLIS);
    }
}
