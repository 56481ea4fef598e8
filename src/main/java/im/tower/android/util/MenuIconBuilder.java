/*
 * Builds left-side compound icons for toolbar TextViews from image URIs, optionally with a red
 * dot, and crops bitmaps to circles. Icon loads a normal image and, when a distinct selected image
 * is given, a second one through the same listener. It then combines both into a StateListDrawable
 * that shows the selected image while the button is activated. Finished drawables go into a
 * soft-reference map keyed by the icon URI joined with the red-dot flag, and the same key is
 * stored as the button's tag to skip repeat work.
 */
package im.tower.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import im.tower.android.H;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class MenuIconBuilder {
    public static String TAG = "MenuIconBuilder";
    /**
     * Created on the first getInstance call; the drawable map lives as long as this single
     * instance.
     */
    private static MenuIconBuilder mMenuIconBuilder;
    /**
     * Soft references let memory pressure clear entries, so a lookup can find the key yet get a
     * null drawable.
     */
    private Map<String,SoftReference<StateListDrawable>> mStateListDrawableCache =
            new HashMap<String,SoftReference<StateListDrawable>>();
    private MenuIconBuilder() {
    }

    public static MenuIconBuilder getInstance() {
        if ( mMenuIconBuilder == null )
            mMenuIconBuilder = new MenuIconBuilder();
        return mMenuIconBuilder;
    }

    public void Icon(final Context context, final TextView button, final String icon, final String select_icon, final boolean red_dot) {
        Object tag = button.getTag();
        if ( tag != null ) {
            String id = (String)tag;
            // The key is plain string concatenation: icon "a.png" with red_dot true gives
            // "a.pngtrue", so one URI with and without a dot makes two entries.
            if ( id.equals(icon + red_dot) ) {
                return;
            }
        }

        SoftReference<StateListDrawable> mCache = mStateListDrawableCache.get(icon + red_dot);
        if ( mCache != null ) {
            StateListDrawable mDrawable = mCache.get();
            if (mDrawable != null) {
                button.setCompoundDrawables(mDrawable, null, null, null);
                button.setTag(icon + red_dot);
                return;
            }
        }

        final DisplayImageOptions option = H.getImageOptionsBuilder().build();
        ImageLoader.getInstance().loadImage(icon, option, new ImageLoadingListener() {
            // Set on the first completion for icon and read on the second completion for
            // select_icon, which is why both loads share this one listener object.
            private Drawable nomal;
            private Drawable selected;
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                LOG.e(TAG, "onLoadingFailed " + imageUri);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The URI decides which image arrived: the icon URI yields the normal image, and
                // any other URI yields the selected one.
                if ( imageUri.equals(icon) ) {
                    if ( ! red_dot ) {
                        nomal = new BitmapDrawable(context.getResources(),loadedImage);
                    } else {
                        nomal = new BitmapDrawable(context.getResources(),drawReddot(loadedImage));
                    }

                    if ( ! TextUtils.isEmpty(select_icon) &&
                            ! icon.equals(select_icon) ) {
                        // load the selected icon with this same listener
                        ImageLoader.getInstance().loadImage(select_icon, option, this);
                    } else {
                        // With no separate selected image, the icon is sized to half the button
                        // width at the image's aspect ratio; width 200 with a 48x32 image gives
                        // 100x66. This drawable is neither cached nor tagged, so the next call
                        // loads it again.
                        int button_width = button.getWidth();
                        int w = button_width / 2;
                        int h = w * nomal.getIntrinsicHeight() / nomal.getIntrinsicWidth();
                        nomal.setBounds(0, 0, w, h);
                        button.setCompoundDrawables(nomal, null, null, null);
                    }
                } else {
                    if ( ! red_dot ) {
                        selected = new BitmapDrawable(context.getResources(),loadedImage);
                    } else {
                        selected = new BitmapDrawable(context.getResources(),drawReddot(loadedImage));
                    }

                    // Reached only after the select_icon load, by which time nomal has already
                    // been set.
                    StateListDrawable mDrawable = CreateIconDrawable(nomal,selected,button,red_dot);
                    mStateListDrawableCache.put(icon + red_dot,  new SoftReference<StateListDrawable>(mDrawable));
                    button.setCompoundDrawables(mDrawable, null, null, null);
                    button.setTag(icon + red_dot);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                LOG.e(TAG, "onLoadingCancelled");
            }
        });
    }

    /**
     * Returns a new bitmap as wide as the input and 1.5 times as tall, with the input drawn a
     * quarter of its height down and a dot in the top-right. A 40x40 input gives 40x60, with the
     * image at y=10 and a circle centered at (35,10) with radius 5.
     */
    private Bitmap drawReddot(Bitmap bitmap) {
        int w = (int)(bitmap.getWidth() * 1.00f);
        int h = (int)(bitmap.getHeight() * 1.5f);

        Bitmap mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(mBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.argb(255, 193, 62, 66));
        float circle_w = bitmap.getWidth() * 0.25f;
        float circle_h = bitmap.getHeight() * 0.25f;

        mCanvas.drawBitmap(bitmap, 0, circle_h, paint);
        // The radius is half the smaller quarter dimension, so the dot fits inside that corner box
        // for non-square images.
        mCanvas.drawCircle(w - circle_w * 0.5f, circle_h, circle_w > circle_h ? circle_h / 2.0f : circle_w / 2.0f, paint);

        return mBitmap;
    }

    private StateListDrawable CreateIconDrawable(Drawable nomal, Drawable selected, TextView button, boolean red_dot) {
        int button_height = button.getLayoutParams().height;
        StateListDrawable mDrawable = new StateListDrawable();
        // States match in insertion order, so the activated entry must come before the wildcard,
        // which matches every state.
        mDrawable.addState(new int[]{android.R.attr.state_activated}, selected);
        mDrawable.addState(StateSet.WILD_CARD, nomal);
        int h = 0;
        // Dotted icons get three quarters of the layout height instead of half, to fit their
        // taller bitmap. Height 80 gives 60 or 40, and the width follows the normal image's aspect
        // ratio.
        if ( red_dot )
            h = button_height * 3 / 4;
        else
            h = button_height / 2;
        int w = h * nomal.getIntrinsicWidth() / nomal.getIntrinsicHeight();
        mDrawable.setBounds(0, 0, w, h);
        return mDrawable;
    }

    /**
     * Crops to a square of the shorter side and masks it to a circle. A wide image is cropped
     * around its horizontal center, while a tall one keeps its top part. A 100x60 input gives
     * source rect (20,0,80,60), a 60x60 output and radius 30.
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float roundPx;
        float left,top,right,bottom, dst_left, dst_top, dst_right, dst_bottom;
        if (width <= height) {
            roundPx = width / 2;
            left = 0;
            top = 0;
            right = width;
            bottom = width;
            height = width;
            dst_left = 0;
            dst_top = 0;
            dst_right = width;
            dst_bottom = width;
        } else {
            roundPx = height / 2;
            float clip = (width - height) / 2;
            left = clip;
            right = width - clip;
            top = 0;
            bottom = height;
            width = height;
            dst_left = 0;
            dst_top = 0;
            dst_right = height;
            dst_bottom = height;
        }

        Bitmap output = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
        final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom);
        final RectF rectF = new RectF(dst);

        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps bitmap pixels only where the rounded rect was painted, so everything
        // outside the circle stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }
}
