package im.tower.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.CookieManager;
import android.widget.TextView;

import im.tower.android.activities.ContainerActivity;
import im.tower.android.models.Team;
import im.tower.android.models.User;
import im.tower.android.webview.JsInterface;
import im.tower.android.webview.PageFragment;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import stubservice.StubWebService;

/** Test support: the signed-in main screen with a web page on top, its bridge and its pickers. */
final class PageBridge {
    final ContainerActivity container;
    final PageFragment page;
    final JsInterface bridge;
    private Intent request;

    /**
     * Host, user, team and session cookie are all set before the activity is built, so its first
     * page load already goes to the stub server with the session.
     */
    PageBridge(StubWebService server) throws InterruptedException {
        H.setCustomHost(server.url());
        User user = new User();
        user.setNickname("Demo");
        H.saveUser(user);
        H.setCurrentTeam(new Team(server.store.acme.guid, "Acme", server.store.demoAcme.guid, "/a.png"));
        String token = server.store.addSession(server.store.demo, server.store.acme).token;
        CookieManager.getInstance().setCookie(server.url(), "_session=" + token);
        container = Robolectric.buildActivity(ContainerActivity.class).setup().get();
        settle();
        Bundle args = new Bundle();
        args.putString("path", "messages/m1");
        container.push(args);
        // push() slides the pager to a new page; current() only returns it once the slide has
        // ended.
        settlePages();
        page = current();
        // The page registers its bridge under this name; any other name gives null here.
        bridge = (JsInterface) shadowOf(page.getWebView()).getJavascriptInterface("AndroidBridge");
    }

    PageFragment current() {
        return (PageFragment) ((PagerAdapter) pager().getAdapter()).getCurrentPage();
    }

    private ViewPager pager() {
        return (ViewPager) container.findViewById(R.id.pager);
    }

    /** settle(), then ends the pager's slide: Robolectric draws no frames to step its scroller. */
    void settlePages() throws InterruptedException {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The scroller has run out after the idle second, so the first call only applies its end
        // position and the second call finishes the scroll.
        pager().computeScroll();
        pager().computeScroll();
        settle();
    }

    /** The activity the bridge call started for a result, built and shown. */
    <T extends Activity> T started(Class<T> type) {
        // Throws if the bridge started nothing for a result. The intent is kept so that handBack()
        // can answer the same request.
        request = shadowOf(container).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(type, request).setup().get();
    }

    /** Hands the finished picker's result to the main screen; returns the page's last JS call. */
    String handBack(Activity picker) throws InterruptedException {
        // The result is matched to the kept request intent, so started() must come first.
        shadowOf(container).receiveResult(request, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        settle();
        return lastJs();
    }

    String lastJs() {
        return shadowOf(page.getWebView()).getLastEvaluatedJavascript();
    }

    /** The page's JSON, written with single quotes. */
    static String q(String json) {
        // Every single quote is replaced, so "{'a':1}" becomes {"a":1} and a value cannot hold an
        // apostrophe.
        return json.replace('\'', '"');
    }

    static DownloadManager.Request lastDownload() {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
        // The shadow's static counter is read as the id of the latest enqueued request.
        return downloads.getRequest(ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter"));
    }

    static String toast(Activity activity) {
        return ((TextView) activity.findViewById(R.id.toast_layout_root).findViewById(R.id.text))
                .getText().toString();
    }

    /** Lets web calls answer and runs what they post to the main thread. */
    static void settle() throws InterruptedException {
        // The 20 rounds of 50 ms give the stub server at least a second of real time. The last
        // idle runs whatever the final wait posted.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
