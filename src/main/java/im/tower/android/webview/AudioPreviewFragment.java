/*
 * Dialog that streams the audio at the "url" argument under the "title" text and offers a Download
 * button. onStart builds the player and prepares it asynchronously. onPrepared starts playback
 * once focus is granted. Completion or focus loss pause playback and re-enable Play. onPause
 * pauses and onStop releases the player. The neutral button serves as both status label and Play
 * button.
 */
package im.tower.android.webview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import im.tower.android.H;
import im.tower.android.R;

import java.io.IOException;
import java.util.HashMap;

public class AudioPreviewFragment extends DialogFragment implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		DialogInterface.OnClickListener, DialogInterface.OnShowListener,
		AudioManager.OnAudioFocusChangeListener {

	private MediaPlayer mMediaPlayer;

	private AlertDialog mDialog;

	private Button mPlayButton;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The neutral button gets a null listener here; onShow replaces its click handler so
		// pressing it plays instead of dismissing.
		builder.setMessage(getArguments().getString("title"))
				.setNeutralButton(R.string.buffering, null)
				.setPositiveButton(R.string.download, this);

		mDialog = builder.create();
		mDialog.setOnShowListener(this);

		return mDialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		initMediaPlayer();
		// Stays disabled through buffering and playback; only stop() enables it again.
		getPlayButton().setEnabled(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		pauseIfPlaying();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Releasing here means every onStart builds a fresh player and buffers again.
		releaseMediaPlayer();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Playback starts by itself once buffering ends, without a Play press.
		start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stop();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		// Only the positive button lands here, because the neutral button's clicks are handled in
		// onShow. The download gets the url, the title as name, and no MIME type.
		case Dialog.BUTTON_POSITIVE:
			String uri = getArguments().getString("url");
			String title = getArguments().getString("title");
			H.download(uri, title, null);
			dialog.dismiss();
			break;
		}
	}

	/**
	 * Set the click event on alertdialog shown.
	 */
	@Override
	public void onShow(DialogInterface dialog) {
		// getButton returns null before the dialog is shown, so the listener can only be attached
		// now.
		getPlayButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				start();
			}
		});
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		// Both transient losses only pause, keeping focus requested. A permanent loss goes through
		// stop(), which abandons focus and shows Play. A gain resumes only while the fragment is
		// resumed.
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			pauseIfPlaying();
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			pauseIfPlaying();
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			stop();
			break;
		case AudioManager.AUDIOFOCUS_GAIN:
			resumeIfPlaying();
			break;
		}
	}

	public void start() {
		AudioManager audioManager = (AudioManager) getActivity()
				.getSystemService(Context.AUDIO_SERVICE);
		int result = audioManager.requestAudioFocus(this,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		// When focus is denied, stop() leaves the player paused and the button set to Play.
		if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result) {
			getMediaPlayer().start();

			getPlayButton().setEnabled(false);
			getPlayButton().setText(R.string.playing);

			// Keeps the screen on during playback; stop() and releaseMediaPlayer() clear the flag.
			getActivity().getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			stop();
		}
	}

	public void pause() {
		getMediaPlayer().pause();
	}

	public void pauseIfPlaying() {
		if (getMediaPlayer().isPlaying())
			pause();
	}

	public void resumeIfPlaying() {
		// Only a player still there, on a dialog in front, picks up again.
		if (mMediaPlayer != null && isResumed())
			getMediaPlayer().start();
	}

	public void stop() {
		// Paused, not stopped, so that Play can start it again.
		if (getMediaPlayer().isPlaying())
			getMediaPlayer().pause();

		AudioManager audioManager = (AudioManager) getActivity()
				.getSystemService(Context.AUDIO_SERVICE);
		// Focus is released for the same listener it was requested with
		audioManager.abandonAudioFocus(this);

		getPlayButton().setEnabled(true);
		getPlayButton().setText(R.string.play);

		getActivity().getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private MediaPlayer getMediaPlayer() {
		// Rebuilds a released player on demand, so a call after onStop starts a new setup.
		if (mMediaPlayer == null) {
			initMediaPlayer();
		}
		return mMediaPlayer;
	}

	private void initMediaPlayer() {
		mMediaPlayer = new MediaPlayer();

		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		// Any of these exceptions leaves the button showing the error text. No listeners are
		// attached in that case, so onPrepared never fires and Play stays disabled.
		boolean gotError = false;
		try {
			String url = getArguments().getString("url");
			HashMap<String, String> headers = H.getHeader(url);
			mMediaPlayer.setDataSource(getActivity(), Uri.parse(url), headers);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			gotError = true;
		} catch (SecurityException e) {
			e.printStackTrace();
			gotError = true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			gotError = true;
		} catch (IOException e) {
			e.printStackTrace();
			gotError = true;
		} catch (NullPointerException e) {
			e.printStackTrace();
			gotError = true;
		}

		if (gotError) {
			getPlayButton().setText(R.string.media_player_error);
		} else {
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnCompletionListener(this);

			// Returns at once; onPrepared is called when enough data has buffered.
			mMediaPlayer.prepareAsync();
			getPlayButton().setText(R.string.buffering);
		}
	}

	private void releaseMediaPlayer() {
		// The flag is cleared and focus abandoned even when nothing was playing.
		getActivity().getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);

		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private Button getPlayButton() {
		if (mPlayButton == null) {
			// Looked up once and cached for the dialog's life.
			mPlayButton = mDialog.getButton(Dialog.BUTTON_NEUTRAL);
		}
		return mPlayButton;
	}
}
