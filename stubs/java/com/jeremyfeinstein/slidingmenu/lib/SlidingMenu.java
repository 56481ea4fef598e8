// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), not served by any
// registry. Own small code written from the app's callers: a left menu behind the content, opened
// by showMenu() or a swipe right, closed by showContent(), a swipe left or a tap on the content.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** A swipe right opens the menu only when it starts near the left edge. */
    public static final int TOUCHMODE_MARGIN = 0;
    /** A swipe right anywhere on the content opens the menu. */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    /** The content never opens the menu by swiping. */
    public static final int TOUCHMODE_NONE = 2;

    private static final int MARGIN_DP = 48;
    private static final int DURATION_MS = 250;

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    private final int mTouchSlop;
    private final int mMargin;

    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private int mBehindWidth;
    private boolean mMenuShowing;

    // current gesture
    private float mDownX;
    private float mDownY;
    private boolean mMayDrag;
    private boolean mDragging;

    public SlidingMenu(Context context) {
        super(context);
        mBehind = new FrameLayout(context);
        mBehind.setVisibility(View.INVISIBLE);
        mAbove = new FrameLayout(context);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMargin = (int) (MARGIN_DP * getResources().getDisplayMetrics().density);
    }

    /** The view that slides aside. */
    public void setContent(View view) {
        mAbove.removeAllViews();
        mAbove.addView(view);
    }

    public View getContent() {
        return mAbove.getChildCount() > 0 ? mAbove.getChildAt(0) : null;
    }

    /** The menu view shown behind the content. */
    public void setMenu(View view) {
        mBehind.removeAllViews();
        mBehind.addView(view);
    }

    public View getMenu() {
        return mBehind.getChildCount() > 0 ? mBehind.getChildAt(0) : null;
    }

    /** Width of the menu, which is also how far the content slides aside. */
    public void setBehindWidth(int width) {
        mBehindWidth = width;
        mBehind.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT));
        if (mMenuShowing) {
            mAbove.setTranslationX(width);
        }
    }

    public int getBehindWidth() {
        return mBehindWidth;
    }

    /**
     * Any other value is kept and blocks swipes like TOUCHMODE_NONE; the library throws
     * IllegalStateException instead.
     */
    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public int getTouchModeAbove() {
        return mTouchModeAbove;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void showMenu() {
        mMenuShowing = true;
        mBehind.setVisibility(View.VISIBLE);
        // null drops an end action a showContent() in the same frame may have left pending
        mAbove.animate().translationX(mBehindWidth).setDuration(DURATION_MS).withEndAction(null);
    }

    public void showContent() {
        mMenuShowing = false;
        mAbove.animate().translationX(0).setDuration(DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                // a showMenu() started meanwhile keeps the menu visible
                if (!mMenuShowing) {
                    mBehind.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    /** Whether a gesture starting at x on the content may open or close the menu. */
    private boolean mayDragFrom(float x) {
        if (mMenuShowing) {
            return x >= mBehindWidth;
        }
        switch (mTouchModeAbove) {
            case TOUCHMODE_FULLSCREEN:
                return true;
            case TOUCHMODE_MARGIN:
                return x <= mMargin;
            default:
                return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                mMayDrag = mayDragFrom(mDownX);
                // while the menu is open, the shifted content takes no touches of its own
                return mMenuShowing && mMayDrag;
            case MotionEvent.ACTION_MOVE:
                if (mMayDrag && startsDrag(ev)) {
                    mDragging = true;
                    mBehind.setVisibility(View.VISIBLE);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /** A mostly horizontal move past the touch slop, rightwards to open or leftwards to close. */
    private boolean startsDrag(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        return mMenuShowing ? dx < 0 : dx > 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mMayDrag) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && startsDrag(ev)) {
                    mDragging = true;
                    mBehind.setVisibility(View.VISIBLE);
                }
                if (mDragging) {
                    float start = mMenuShowing ? mBehindWidth : 0;
                    float x = Math.max(0, Math.min(mBehindWidth, start + ev.getX() - mDownX));
                    mAbove.animate().cancel();
                    mAbove.setTranslationX(x);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    // settle on the nearer side
                    if (mAbove.getTranslationX() > mBehindWidth / 2f) {
                        showMenu();
                    } else {
                        showContent();
                    }
                } else if (mMenuShowing) {
                    // a tap on the shifted content
                    showContent();
                }
                mDragging = false;
                mMayDrag = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    if (mMenuShowing) {
                        showMenu();
                    } else {
                        showContent();
                    }
                }
                mDragging = false;
                mMayDrag = false;
                return true;
            default:
                return true;
        }
    }
}
