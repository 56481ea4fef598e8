/*
 * Checks the device brand and OS level to report known display and rendering issues, and passes
 * the brand, device and display strings to H.l.
 */
package im.tower.android.util;

import android.os.Build;

import im.tower.android.H;

public class ROM {
    // 小米系列手机
    public static boolean hasIssueOnFullscreenWithoutFlagHideNav() {
        return isMIUI();
    }

    // 华为系列手机或 SDK <= 18
    public static boolean hasRenderingIssueUnderHardwareAcceleration() {
        return isHuawei() ||
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isMIUI() {
        // Calling equals on the literal gives false when Build.BRAND is null, and the match is
        // case-sensitive.
        return "Xiaomi".equals(Build.BRAND);
    }

    public static boolean isHuawei() {
        return "Huawei".equals(Build.BRAND);
    }

    public static void logRomInfo() {
        H.l(Build.BRAND, "brand");
        H.l(Build.DEVICE, "device");
        H.l(Build.DISPLAY, "display");
    }
}
