// Stand-in for android.util.FloatMath, removed from the platform in API 23;
// PullToRefresh 2.1.1's PullToRefreshWebView still calls FloatMath.floor.
package android.util;

public class FloatMath {
    private FloatMath() {
    }

    public static float floor(float value) {
        return (float) Math.floor(value);
    }
}
