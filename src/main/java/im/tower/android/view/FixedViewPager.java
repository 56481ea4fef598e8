package im.tower.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The page stack's ViewPager: swiping can be turned off, and the pointer-index
 * IllegalArgumentException ViewPager may throw while intercepting touches is swallowed.
 */
public class FixedViewPager extends ViewPager {

    private boolean mDisableScroll;

    public FixedViewPager(Context context) {
        super(context);
    }

    public FixedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True makes the pager ignore swipes; pages still change through setCurrentItem.
     */
    public void setDisableScroll(boolean disableScroll) {
        mDisableScroll = disableScroll;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDisableScroll) {
            // Returning false leaves the touch unconsumed, so it goes back up to the parent views.
            return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mDisableScroll) {
            // Not intercepting leaves every touch, horizontal drags included, to the page's own
            // views.
            return false;
        }
        try {
            // A swallowed exception only loses interception for this event; the next event is
            // tried afresh.
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // "pointerIndex out of range" from multi-touch gestures
            return false;
        }
    }
}
