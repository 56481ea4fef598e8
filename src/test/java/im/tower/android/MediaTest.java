/*
 * Robolectric tests that call PageBridge's bridge methods the way a web page would, to show
 * images, play audio or video, open attachments and start downloads. Each test then checks what
 * follows: the started activity, the audio dialog, the DownloadManager request or the loaded
 * WebView. setUp starts the stub web service and builds "/tower/<guid>" paths for two known
 * attachments, and tearDown stops it. Because loading is asynchronous, tests advance the main
 * looper or call PageBridge.settle between steps before asserting. tap sends a real touch down/up
 * pair so gesture handling runs, not only click listeners.
 */
package im.tower.android;

import static im.tower.android.PageBridge.q;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import im.tower.android.imageviewer.GalleryActivity;
import im.tower.android.webview.AudioPreviewFragment;
import im.tower.android.webview.PageFragment;
import im.tower.android.webview.VideoPreviewActivity;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubservice.Store;
import stubservice.StubWebService;

/** Gallery, audio, video, attachments and downloads started by a page through its bridge. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * photo and spec hold "/tower/<guid>" paths of the stored "kickoff.png" and "spec.txt"; either
     * stays null if the store has no attachment of that name.
     */
    private StubWebService server;
    private PageBridge p;
    private String photo;
    private String spec;

    @Before
    public void setUp() throws Exception {
        server = StubWebService.start();
        p = new PageBridge(server);
        for (Store.Attachment a : server.store.attachments.values()) {
            if (a.name.equals("kickoff.png")) photo = "/tower/" + a.guid;
            if (a.name.equals("spec.txt")) spec = "/tower/" + a.guid;
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Takes the next intent started from the bridge's container, fails unless it targets the given
     * class, and builds that activity through setup so its views exist.
     */
    private <T extends Activity> T startedActivity(Class<T> type) {
        Intent next = shadowOf(p.container).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sends a down and an up 50 ms apart at the same point, then runs the main looper 500 ms
     * ahead, so handlers posted with up to that delay have run before the caller checks.
     */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Opens a two-image gallery with the second image selected, lets its loads settle, presses
     * save-as and settles again; the title becomes the saved file's name.
     */
    private GalleryActivity savedGallery(String title) throws Exception {
        p.bridge.showImages(q("[{'url':'/icons/one.png','title':'one.png','selected':false},"
                + "{'url':'" + photo + "','title':'" + title + "','selected':true}]"));
        GalleryActivity gallery = startedActivity(GalleryActivity.class);
        PageBridge.settle();
        PageBridge.settle();
        gallery.findViewById(R.id.titlebar_btn_save_as).performClick();
        PageBridge.settle();
        return gallery;
    }

    /**
     * Resolves the name against the public Downloads directory, so "../kickoff.png" points to its
     * parent directory.
     */
    private static File downloaded(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /**
     * Saving writes a non-empty file and toasts success; a tap on the image fades the top bar to
     * alpha 0 and sets the fullscreen flag, and a second tap restores alpha 1, leaving only
     * LAYOUT_FULLSCREEN.
     */
    @Test
    public void galleryOpensOnTheSelectedImageTogglesControlsOnTapAndSavesIt() throws Exception {
        GalleryActivity gallery = savedGallery("kickoff.png");
        assertEquals(gallery.getString(R.string.save_success), PageBridge.toast(gallery));
        assertTrue(downloaded("kickoff.png").length() > 0);
        assertEquals("kickoff.png", text(gallery, R.id.filename));

        View pager = gallery.findViewById(R.id.pager);
        // The pager tags each image view with its absolute URL, server base plus path.
        View image = pager.findViewWithTag(server.url() + photo);
        tap(image);
        assertEquals(0f, gallery.findViewById(R.id.topbar).getAlpha(), 0f);
        assertTrue((pager.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        tap(image);
        assertEquals(1f, gallery.findViewById(R.id.topbar).getAlpha(), 0f);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, pager.getSystemUiVisibility());
    }

    /**
     * A title that climbs out of Downloads is refused with the save_failed toast, and no file
     * appears in the parent directory.
     */
    @Test
    public void gallerySaveRefusesATitleOutsideDownloads() throws Exception {
        GalleryActivity gallery = savedGallery("../kickoff.png");
        assertEquals(gallery.getString(R.string.save_failed), PageBridge.toast(gallery));
        assertFalse(downloaded("../kickoff.png").exists());
    }

    /**
     * There are no assertions: the test passes as long as the image failure, which arrives after
     * the gallery is destroyed, raises nothing during the settles.
     */
    @Test
    public void galleryClosedBeforeItsImageFailsToLoadShowsNothing() throws Exception {
        p.bridge.showImages(q("[{'url':'/missing/photo.png','title':'missing.png','selected':true}]"));
        Intent next = shadowOf(p.container).getNextStartedActivity();
        Robolectric.buildActivity(GalleryActivity.class, next).setup().pause().stop().destroy();
        PageBridge.settle();
        PageBridge.settle();
    }

    /**
     * The page passes "?version=7", but the player source and the download both use the path with
     * "?1=1"; the dialog's neutral button shows "Buffering…" while preparing, then tracks the play
     * state.
     */
    @Test
    public void audioBuffersPlaysReplaysAndDownloads() throws Exception {
        String url = server.url() + spec + "?1=1";
        // MediaInfo gives a 1000 ms duration and a 100 ms preparation delay for that exact source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 100));
        // A one-element array lets the lambda hand out the shadow of the player the fragment
        // creates.
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        p.bridge.showMedia(q("{'name':'talk.mp3','url':'" + spec + "?version=7','type':'audio/mpeg'}"));
        shadowOf(Looper.getMainLooper()).idle();
        AudioPreviewFragment audio = (AudioPreviewFragment) p.container.getSupportFragmentManager()
                .findFragmentByTag("audio");
        AlertDialog dialog = (AlertDialog) audio.getDialog();
        Button play = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Buffering…", play.getText().toString());
        assertFalse(play.isEnabled());

        // 200 ms passes the 100 ms preparation delay, so the prepared callback starts playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Playing", play.getText().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        player[0].invokeCompletionListener();
        assertEquals("Play", play.getText().toString());
        play.performClick();
        assertEquals("Playing", play.getText().toString());
        // Switches from the shadow's default handling of calls made in a wrong player state to
        // device-like behaviour, so the replay after losing focus must work as it would on a
        // phone.
        player[0].setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as on a device
        audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS); // another app takes the sound for good
        assertEquals("Play", play.getText().toString());
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());

        AudioManager audioManager = (AudioManager) p.container.getSystemService(Context.AUDIO_SERVICE);
        // Resets the shadow's record of the last abandoned listener, so the assertion below can
        // only pass if closing the dialog abandoned focus itself.
        audioManager.abandonAudioFocus(null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadowOf(PageBridge.lastDownload()).getUri().toString());
        assertFalse(dialog.isShowing());
        assertSame(audio, shadowOf(audioManager).getLastAbandonedAudioFocusListener()); // closing gives the sound back
    }

    /**
     * The video view receives the session cookie as a request header for the "?1=1" URL; a tap
     * pauses playback and shows the controls, button2 downloads, button1 resumes and hides the
     * controls, and an IO error turns button1 into a disabled error label.
     */
    @Test
    public void videoPlaysWithTheSessionCookiePausesOnTouchDownloadsAndShowsErrors() throws Exception {
        p.bridge.showMedia(q("{'name':'clip.mp4','url':'" + spec + "?version=12','type':'video/mp4'}"));
        VideoPreviewActivity video = startedActivity(VideoPreviewActivity.class);
        VideoView view = (VideoView) video.findViewById(R.id.videoView1);
        ShadowVideoView shadow = shadowOf(view);
        String url = server.url() + spec + "?1=1";
        // The headers are read by reflection from VideoView's private field, since the shadow does
        // not expose them.
        Map<String, String> headers = ReflectionHelpers.getField(view, "mHeaders");
        assertEquals(H.getCookie(url), headers.get("Cookie"));
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(View.GONE, video.findViewById(R.id.progressBar1).getVisibility());

        tap(view);
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
        assertEquals(View.VISIBLE, video.findViewById(R.id.controlMask).getVisibility());
        assertEquals("clip.mp4", text(video, R.id.textView1));
        video.findViewById(R.id.button2).performClick();
        assertEquals(url, shadowOf(PageBridge.lastDownload()).getUri().toString());
        video.findViewById(R.id.button1).performClick();
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        assertEquals(View.GONE, video.findViewById(R.id.controlMask).getVisibility());

        // Returning true reports the error as handled, per the MediaPlayer error listener
        // contract.
        assertTrue(shadow.getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
        assertEquals(video.getString(R.string.media_player_error_io), text(video, R.id.button1));
        assertFalse(video.findViewById(R.id.button1).isEnabled());
        assertEquals(View.VISIBLE, video.findViewById(R.id.controlMask).getVisibility());
    }

    /**
     * A text/plain attachment is fetched with the cookie and shown as data in a page, "plan.docx"
     * with a generic octet-stream type loads its URL in a page with the cookie header, and a PDF
     * becomes a download titled with its name.
     */
    @Test
    public void attachmentsTextIsFetchedOfficeOpensInAPageOthersAreDownloaded() throws Exception {
        p.bridge.showAttachment(q("{'name':'spec.txt','url':'" + spec + "','type':'text/plain'}"));
        p.settlePages();
        PageFragment text = p.current();
        assertEquals("Spec: sign in, todos, mails.\n", shadowOf(text.getWebView()).getLastLoadDataWithBaseURL().data);
        assertEquals(H.getCookie(server.url()), server.lastRequest("GET", spec).header("Cookie"));

        p.bridge.showAttachment(q("{'name':'plan.docx','url':'" + spec + "','type':'application/octet-stream'}"));
        p.settlePages();
        PageFragment office = p.current();
        assertEquals(server.url() + spec, shadowOf(office.getWebView()).getLastLoadedUrl());
        assertEquals(H.getCookie(server.url()), shadowOf(office.getWebView()).getLastAdditionalHttpHeaders().get("Cookie"));

        p.bridge.showAttachment(q("{'name':'invoice.pdf','url':'/tower/x','type':'application/pdf'}"));
        assertEquals("invoice.pdf", shadowOf(PageBridge.lastDownload()).getTitle().toString());
    }

    /**
     * The request goes to the absolute URL with the cookie header, the page's MIME type and a
     * destination in Download named after the attachment; the completion broadcast opens the
     * system downloads list.
     */
    @Test
    public void downloadAttachmentSendsTheCookieAndCompletionOpensTheDownloadsList() throws Exception {
        p.bridge.downloadAttachment(q("{'name':'invoice.pdf','url':'/tower/x','type':'application/pdf'}"));
        DownloadManager.Request request = PageBridge.lastDownload();
        assertEquals(server.url() + "/tower/x", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", H.getCookie(server.url()))));
        assertEquals("application/pdf", shadowOf(request).getMimeType().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/invoice.pdf"));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        Intent list = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, list.getAction());
        // The list is started from the application context, which requires FLAG_ACTIVITY_NEW_TASK
        // when not starting from an activity.
        assertTrue((list.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
