/*
 * Intercepts key events before the input method sees them. On each Back release it moves focus to
 * the child with id webView and notifies an optional OnIMECloseListener. The focus move happens
 * only when a child with id editText1 is found. That lookup runs lazily on the first key event,
 * and its result is cached in mEditText or in the cannotfindedit flag.
 */
package im.tower.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import im.tower.android.R;

public class FixedRelativeLayout extends RelativeLayout {
	private boolean cannotfindedit = false;
	private EditText mEditText;
	public FixedRelativeLayout(Context context) {
		super(context);
	}

	public FixedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public interface OnIMECloseListener
	{
		public void onClose();
	}

	private OnIMECloseListener mOnIMECloseListener;

	public void setOnIMECloseListener(OnIMECloseListener mOnIMECloseListener)
	{
		this.mOnIMECloseListener = mOnIMECloseListener;
	}

	/**
	 * 利用的不是onKeyDown，而是dispatchKeyEventPreIme拦截，对健盘和返回键做处理
	 */
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event)
	{

		// The lookup runs until it hits or misses once. A miss sets cannotfindedit for good, so an
		// editText1 added to the layout later is never picked up.
		if(!cannotfindedit && this.mEditText == null){
			View edit = findViewById(R.id.editText1);
			if(edit == null){
				cannotfindedit= true;
			}else{
				this.mEditText = (EditText)edit;
			}
		}
		
		// Checking ACTION_UP as well as the key code makes one Back press act once, not on both
		// down and up.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP)
		{
			if(!cannotfindedit && mEditText != null){
				findViewById(R.id.webView).requestFocus();
			}
			
			if(mOnIMECloseListener != null){
				mOnIMECloseListener.onClose();
			}
		}
		// The event is always passed on, so Back still closes the keyboard or reaches normal
		// handling.
		return super.dispatchKeyEventPreIme(event);
	}
}
