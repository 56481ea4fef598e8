/*
 * Shows a text bar from R.layout.bottom_toast over the activity's content view, replacing any bar
 * already shown. It has no timeout: only a tap removes it. Removing the old bar and adding the new
 * one are both sent through runOnUiThread in that order, so at most one bar with this root id
 * stays on screen.
 */
package im.tower.android;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BottomToast {
	public static void showText(final Activity context, final String text){
		new BottomToast(context, text);
	}
	public BottomToast(final Activity context, final String text) {
		final ViewGroup rootView = (ViewGroup) context
				.findViewById(android.R.id.content);

		final View existingToast = context
				.findViewById(R.id.bottom_toast_layout_root);

		if (existingToast != null) {
			context.runOnUiThread(new Runnable() {
				public void run() {
					rootView.removeView(existingToast);
				}
			});
		}

		LayoutInflater inflater = context.getLayoutInflater();

		final ViewGroup toastView = (ViewGroup) inflater.inflate(
				R.layout.bottom_toast,
				(ViewGroup) context.findViewById(R.id.bottom_toast_layout_root),
				false);

		TextView textView = (TextView) toastView.findViewById(R.id.text);

		textView.setText(text);

		toastView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rootView.removeView(toastView);
			}
		});

		context.runOnUiThread(new Runnable() {
			public void run() {
				rootView.addView(toastView);
			}
		});
		
	}

}
