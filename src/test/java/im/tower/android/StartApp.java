package im.tower.android;

import static im.tower.android.PageBridge.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import im.tower.android.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubservice.StubWebService;

/**
 * The start command (see README): runs the stand-in web service, points the app at it through
 * its custom-host setting, starts the launcher activity in Robolectric (optionally with the
 * towerapp:// link given as -Dlink=...) and prints each screen it reaches: the activity, the
 * texts it shows and the URL each web view loads. Not a test: surefire only runs it when named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubWebService server = StubWebService.start();
        try {
            H.setCustomHost(server.url());
            // Without -Dlink, the app starts the way the launcher would start it.
            String link = System.getProperty("link", "");
            Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            Activity activity = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
            // At most 10 screens, so screens that keep starting one another still end the run.
            for (int screens = 0; activity != null && screens < 10; screens++) {
                settle();
                print(activity);
                Intent next = shadowOf(activity).getNextStartedActivity();
                // An intent with no component, such as one handed to another app, ends the walk
                // here.
                if (next == null || next.getComponent() == null) {
                    break;
                }
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                activity = Robolectric.buildActivity(type, next).setup().get();
            }
        } finally {
            // The service stops even when a screen throws.
            server.stop();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== Screen: " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finished)" : ""));
        print(activity.getWindow().getDecorView(), "   ");
    }

    private static void print(View view, String indent) {
        // A hidden view's whole subtree is left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println(indent + "web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the same indent, so the output is a flat list.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
