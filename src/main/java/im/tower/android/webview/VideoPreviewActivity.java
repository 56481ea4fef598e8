/*
 * Plays a video from the launching intent's data URI, shows the title extra above it, and offers a
 * download button for the same URI. A control mask with a play button is hidden while the video
 * plays and shown again on pause, touch, completion and playback errors. A progress bar covers the
 * wait until the player is prepared. The prepared MediaPlayer is kept so it can be released when
 * the activity is destroyed.
 */
package im.tower.android.webview;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import im.tower.android.H;
import im.tower.android.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class VideoPreviewActivity extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnTouchListener {
    private VideoView mVideoView;
    private ProgressBar mProgressBar;
    private View mControlMask;
    private Button mPlayBtn;
    private Button mDownloadBtn;
    private MediaPlayer mMediaPlayer;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_preview_activity);
        final Uri uri = getIntent().getData();
        final String title = getIntent().getStringExtra("title");
        mVideoView = (VideoView) findViewById(R.id.videoView1);
        mProgressBar =  (ProgressBar) findViewById(R.id.progressBar1);
        mControlMask = findViewById(R.id.controlMask);
        mPlayBtn = (Button) findViewById(R.id.button1);
        mDownloadBtn = (Button) findViewById(R.id.button2);
        TextView textV = (TextView) findViewById(R.id.textView1);
        textV.setText(title);
        mPlayBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mVideoView.start();
                mControlMask.setVisibility(View.GONE);
            }
        });
        mDownloadBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                H.download(uri, title, null);
            }
        });
        // invoke mVideoView.setVideoURI(uri, headers); use reflection
        try {
            // The Uri-plus-headers form of setVideoURI is looked up by reflection so the request
            // carries the headers H.getHeader builds for this URI. Any reflection failure is
            // printed and setup carries on.
            Method setVideoURIMethod = mVideoView.getClass().getMethod("setVideoURI", android.net.Uri.class, Map.class);
            HashMap<String, String> headers = H.getHeader(uri.toString());
            setVideoURIMethod.invoke(mVideoView, uri, headers);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        mVideoView.setOnTouchListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        // Playback is requested at once with the spinner showing and the mask hidden; onPrepared
        // hides the spinner when the player is ready.
        mProgressBar.setVisibility(View.VISIBLE);
        mControlMask.setVisibility(View.GONE);
        mVideoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mVideoView.isPlaying()){
            mVideoView.pause();
        }
        // The mask is shown even if nothing was playing, so after returning the user resumes with
        // the play button; playback is not restarted automatically.
        mControlMask.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mProgressBar.setVisibility(View.GONE);
        // Kept only so onDestroy can release it.
        mMediaPlayer = mp;
        
    }
    
    @Override
    public void onCompletion(MediaPlayer mp) {
        mControlMask.setVisibility(View.VISIBLE);
    }
    
    @Override
    public boolean onTouch(View view, MotionEvent evt) {
        mVideoView.pause();
        mControlMask.setVisibility(View.VISIBLE);
        return true;
    }
    
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        boolean result = true;
        if (MediaPlayer.MEDIA_ERROR_UNKNOWN == what) {
            mp.stop();
            mp.reset();
            mProgressBar.setVisibility(View.GONE);
            String txt;
            switch(extra) {
                case MediaPlayer.MEDIA_ERROR_IO:
                    txt = getString(R.string.media_player_error_io);
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    txt = getString(R.string.media_player_error_format);
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    txt = getString(R.string.media_player_error_timed_out);
                    break;
                default:
                    txt = getString(R.string.media_player_error);
            }
            mPlayBtn.setText(txt);
            mPlayBtn.setAlpha(0.7f);
            mPlayBtn.setEnabled(false);
            mControlMask.setVisibility(View.VISIBLE);
        } else {
            result = false;
        }
        return result;
    }
}
