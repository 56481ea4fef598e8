package im.tower.android.util;

import android.support.v4.view.ViewPager;
import android.view.View;

import im.tower.android.R;

public class CustomPageTransformer implements ViewPager.PageTransformer {
    private final float MIN_SCALE = 0.98f;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        // Only the outgoing page on the left side is scaled and masked; pages to the right keep
        // the normal slide.
        if (position <= -1) { // [-Infinity,-1]
            // This page is way off-screen to the left or default center.
            view.setTranslationX(-pageWidth);
        } else if (position <= 0) { // (-1,0]
            // Counteract the default slide transition
            view.setTranslationX(pageWidth * -position);

            // Scale the center Fragment (slide menu item)
            float scaleFactor = MIN_SCALE
                    + (1 - Math.abs(position)) * (1 - MIN_SCALE);
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

            // The page layout must contain R.id.mask, otherwise setAlpha throws.
            View mask = view.findViewById(R.id.mask);
            // from 0.0 to 1.0
            mask.setAlpha(-position);
        } else if (position <= 1) { // (0,1]
            // Keep the default slide transition when going forward.
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);
        }
    }
}
