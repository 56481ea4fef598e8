/*
 * Shows a single in-activity status bar over the content view, built from R.layout.toast with an
 * icon chosen by type. Notices have no icon, work in progress gets a spinning icon, and success
 * and failure each get their own mark. Each new toast first removes the current one through
 * hideAll. A tap removes it, and a positive duration removes it after that many milliseconds.
 */
package im.tower.android;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomToast {
	public static final int TYPE_NOTIFICATION = 0;
	public static final int TYPE_DOING = 1;
	public static final int TYPE_SUCCESS = 2;
	public static final int TYPE_FAILED = 3;
	
	/**
	 * Durations in milliseconds for postDelayed. LENGTH_FOREVER (0) schedules no removal, and
	 * showDoing uses it, so a doing toast stays until it is tapped, replaced or hidden.
	 */
	public static final int LENGTH_SHORT = 3000;
	public static final int LENGTH_LONG = 10000;
	public static final int LENGTH_FOREVER = 0;

	public static void showNotice(Activity context, String text, int duration) {
		new CustomToast(context, text, duration, TYPE_NOTIFICATION);
	}
	public static void showNotice(Activity context, String text) {
		showNotice(context, text, LENGTH_SHORT);
	}
	public static void showDoing(Activity context, String text){
		new CustomToast(context, text, LENGTH_FOREVER, TYPE_DOING);
	}
	public static void showSuccess(Activity context, String text, int duration) {
		new CustomToast(context, text, duration, TYPE_SUCCESS);
	}
	public static void showSuccess(Activity context, String text) {
		showSuccess(context, text, LENGTH_SHORT);
	}
	public static void showFailure(Activity context, String text, int duration) {
		new CustomToast(context, text, duration, TYPE_FAILED);
	}
	public static void showFailure(Activity context, String text) {
		showFailure(context, text, LENGTH_SHORT);
	}
	
	/**
	 * Looks the toast up by its root id, so it removes one toast per call. runOnUiThread runs the
	 * removal at once on the UI thread and posts it from any other thread.
	 */
	public static void hideAll(final Activity context){
		final View existingToast = context.findViewById(R.id.toast_layout_root);
		if(existingToast!=null){
			context.runOnUiThread(new Runnable(){
				public void run(){
					final ViewGroup rootView = (ViewGroup) context.findViewById(android.R.id.content);
					rootView.removeView(existingToast);
				}
			});
		}
	}

	/**
	 * Set only for TYPE_DOING, so clearAnimation on tap or timeout stops the spinner only when one
	 * was started.
	 */
	private ImageView mImageView;
	
	public CustomToast(final Activity context, String text, int duration, int type) {
		final ViewGroup rootView = (ViewGroup) context
				.findViewById(android.R.id.content);
		
		hideAll(context);

		LayoutInflater inflater = context.getLayoutInflater();

		final ViewGroup toastView = (ViewGroup) inflater.inflate(R.layout.toast,
				(ViewGroup) context.findViewById(R.id.toast_layout_root),
				false);

		TextView textView = (TextView) toastView.findViewById(R.id.text);

		textView.setText(text);

		toastView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				rootView.removeView(toastView);
				if(mImageView!=null){
					mImageView.clearAnimation();
				}
			}
		});

		ImageView imageView = (ImageView)toastView.findViewById(R.id.image);
		switch(type){
		case TYPE_DOING:
			imageView.setImageResource(R.drawable.toast_ic_doing);
			imageView.startAnimation(H.getRotateAnimation(3000));
			mImageView = imageView;
			break;
		case TYPE_SUCCESS:
			imageView.setImageResource(R.drawable.toast_ic_success);
			break;
		case TYPE_FAILED:
			imageView.setImageResource(R.drawable.toast_ic_failed);
			break;
		// TYPE_NOTIFICATION and any unknown type drop the icon view entirely.
		default:
			toastView.removeView(imageView);
		}
		


		context.runOnUiThread(new Runnable() {
			public void run() {
				rootView.addView(toastView);
			}
		});

		// With LENGTH_SHORT, the toast is removed 3000 ms after this line. The parent check skips
		// the removal if a tap or a newer toast has already taken it out.
		if (duration > 0) {
			rootView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (toastView.getParent() != null) {
						rootView.removeView(toastView);
					}
					if(mImageView!=null){
						mImageView.clearAnimation();
					}
				}
			}, duration);
		}
	}
}
