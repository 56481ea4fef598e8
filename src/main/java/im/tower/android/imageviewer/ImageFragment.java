/*
 * Renders one gallery page: it inflates a zoomable PhotoView with a loading spinner, loads the URL
 * from its arguments through the shared ImageLoader and forwards image taps to GalleryActivity to
 * toggle its controls. The URL is also stored as the view's tag, which is how the activity's
 * export finds this page's view. The host must be GalleryActivity, because onAttach casts to it.
 */
package im.tower.android.imageviewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import im.tower.android.CustomToast;
import im.tower.android.H;
import im.tower.android.R;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageFragment extends Fragment {
    private ProgressBar mSpinner;
    private PhotoView mImageView;
    private GalleryActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Any other host activity makes this cast throw ClassCastException.
        mActivity = (GalleryActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.image_activity_pager_item, container, false);

        mImageView = (PhotoView) view.findViewById(R.id.image);
        mSpinner = (ProgressBar) view.findViewById(R.id.loading);

        mImageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                mActivity.toggleControlUi();
            }
        });
        // Called only after both views are found, because the loading callbacks use mSpinner and
        // the loader needs mImageView.
        setupLoader();

        return view;
    }

    protected void setupLoader() {
        String url = getArguments().getString(GalleryActivity.ARG_URL);
        // GalleryActivity's export looks this tag up with findViewWithTag, so the tag must be
        // exactly the URL stored in the page Bundle.
        mImageView.setTag(url);

        ImageLoader.getInstance().displayImage(url, mImageView, getDisplayImageOptions(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                mSpinner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                int messageResId;

                // IO errors and denied network share the connection message, and any failure type
                // not listed gets the generic client error.
                switch (failReason.getType()) {
                    case IO_ERROR:
                        messageResId = R.string.error_connection;
                        break;
                    case DECODING_ERROR:
                        messageResId = R.string.error_decoding_image;
                        break;
                    case NETWORK_DENIED:
                        messageResId = R.string.error_connection;
                        break;
                    case OUT_OF_MEMORY:
                        messageResId = R.string.error_out_of_memory;
                        break;
                    default:
                        messageResId = R.string.error_client;
                        break;
                }

                // A load that fails after the fragment is detached shows nothing.
                if (isAdded())
                    CustomToast.showFailure(getActivity(), getString(messageResId));
                // The spinner is hidden whether or not the toast was shown.
                mSpinner.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                mSpinner.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Static, so it is built once per process by the first page that loads and then shared by
     * every page.
     */
    protected static DisplayImageOptions sDisplayImageOptions;

    protected DisplayImageOptions getDisplayImageOptions() {
        if (sDisplayImageOptions == null) {
            sDisplayImageOptions = H.getImageOptionsBuilder().build();
        }

        return sDisplayImageOptions;
    }
}
