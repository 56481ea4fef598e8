package im.tower.android.imageviewer;

import android.content.Context;
import android.util.AttributeSet;

import im.tower.android.view.FixedViewPager;

/**
 * ViewPager for PhotoView pages: pinch zooming can make ViewPager throw a pointer-index
 * IllegalArgumentException while intercepting touches, which FixedViewPager swallows.
 */
public class PhotoViewPager extends FixedViewPager {

    public PhotoViewPager(Context context) {
        super(context);
    }

    /**
     * The attribute constructor is the one layout inflation calls; both constructors only pass
     * through.
     */
    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
