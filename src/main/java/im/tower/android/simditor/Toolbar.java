/*
 * Shows a row of editor menu buttons that slides up from the bottom of a RelativeLayout parent,
 * pushing up the view with id webView. show rebuilds one button per menu from JSON and animates
 * the "ToolbarHeight" property, which ObjectAnimator drives through setToolbarHeight; dismiss
 * animates it back to zero. updateMenu changes one existing button, found by its name tag, and
 * every click forwards that name to Simditor.doSimditorCommand.
 */
package im.tower.android.simditor;

import android.animation.ObjectAnimator;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import im.tower.android.R;
import im.tower.android.util.LOG;
import im.tower.android.util.MenuIconBuilder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simditor Toolbar
 *
 */
public class Toolbar implements View.OnClickListener {

	public static final String TAG = "toolbar";
	/**
	 * Buttons are sized so this many fit across the given width; any further menus scroll
	 * horizontally.
	 */
	public static final int TOOLBAR_MENUS_COUNT = 8;
	
	protected Simditor mSimditor;

	protected Typeface fontawesome;
	
	/**
	 * Guards the animations so repeated show or dismiss calls do not replay them.
	 */
	protected boolean showing = false;
	
	protected ViewGroup parent;
	protected int width;
	protected int height;
	
	protected HorizontalScrollView mHorizontalScrollView;
	protected LinearLayout mView;

	protected ToolbarInfo mToolbarInfo;

	public Toolbar(Simditor simditor,ViewGroup parent, int width, int height) {
		mSimditor = simditor;
		this.parent = parent;
		this.width = width;
		this.height = height;

		fontawesome = Typeface.createFromAsset(parent.getContext().getAssets(),"fontawesome-webfont.ttf");
		mHorizontalScrollView = new HorizontalScrollView(parent.getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Starts with a negative bottom margin equal to its height, which places it fully below
		// the parent's bottom edge.
		params.bottomMargin = -height;
		mHorizontalScrollView.setLayoutParams(params);
		mHorizontalScrollView.setBackgroundResource(R.drawable.simditor_toolbar_bg);

		mView = new LinearLayout(parent.getContext());
		AbsListView.LayoutParams mLayoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.WRAP_CONTENT,
				AbsListView.LayoutParams.MATCH_PARENT);
		mView.setOrientation(LinearLayout.HORIZONTAL);
		mView.setLayoutParams(mLayoutParams);
		mHorizontalScrollView.addView(mView);
		// Added at index 0, so it is drawn before the parent's other children.
		parent.addView(mHorizontalScrollView,0);
	}

	public void show(JSONObject json) {
		if (mToolbarInfo == null) {
			mToolbarInfo = new ToolbarInfo();
		}else{
			 // Reshowing discards the old menus and buttons before init refills them, so buttons
			 // never duplicate.
			 mToolbarInfo.mMenus.clear();
			 mView.removeAllViews();
		}
		mToolbarInfo.init(json);
		// Integer division: width 720 gives 90 px per button, and any leftover pixels are unused.
		final int buttonWidth = width / TOOLBAR_MENUS_COUNT;
		final ArrayList<Menu> mMenus = mToolbarInfo.mMenus;
		for(Menu menu : mMenus){
			Button button = new Button(mView.getContext());
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(buttonWidth,AbsListView.LayoutParams.MATCH_PARENT);
			button.setLayoutParams(layoutParams);
			button.setGravity(Gravity.CENTER);
			button.setBackgroundResource(0);
			// Using the menu name as the tag lets updateMenu find the button and onClick report
			// the command.
			button.setTag(menu.name);
			button.setOnClickListener(this);
			ColorStateList textColor = mView.getContext().getResources().getColorStateList(R.drawable.simditor_menu_txt);
			button.setTextColor(textColor);
			updateButton(button, menu);
			mView.addView(button);
		}

		if (!showing) {
			showing = true;
			// ObjectAnimator resolves "ToolbarHeight" to setToolbarHeight and calls it with values
			// from 0 to height over 200 ms.
			ObjectAnimator mHeightAnim = ObjectAnimator.ofInt(this,
					"ToolbarHeight", 0, height);
			mHeightAnim.setDuration(200);
			mHeightAnim.start();
		}
	}

	public void dismiss() {
		if (showing) {
			showing = false;
			ObjectAnimator mHeightAnim = ObjectAnimator.ofInt(this,
					"ToolbarHeight", height, 0);
			mHeightAnim.setDuration(200);
			mHeightAnim.start();
		}
	}
	public void updateMenu(JSONObject json) {
		try {
			Menu menu = new Menu();
			MenuApi.fromJson(menu, json);
			String name = menu.name;
			// Only menus already built by show can be updated; an unknown name is logged and
			// ignored.
			View view = mView.findViewWithTag(name);
			if (view != null) {
				// The returned merged menu drives the button; updateButton ignores a null result.
				Menu menu2 = mToolbarInfo.updateMenu(menu);
				updateButton((Button) view,menu2);
			}else{
				LOG.e(TAG, "can not find button by tag " + name);
			}
		} catch (JSONException e) {
			LOG.e(TAG, "updateMenu:" + e);
		}
	}

	private void updateButton(Button button, Menu menu) {
		if(menu == null)
			return;
		button.setEnabled(menu.enabled);
		button.setActivated(menu.selected);
		String info = menu.getDisplayInfo();
		// Icon-font text is detected either by a leading form feed or by a single char at or above
		// 61440, and is then drawn with the bundled font.
		if (info.startsWith("\f")
				|| (info.length() == 1 && info.charAt(0) >= 61440)) {
			button.setTypeface(fontawesome);
			button.setText(menu.getFontAwesomeCode());
		} else if (info.startsWith("http")) {
			MenuIconBuilder.getInstance().Icon(button.getContext(), button, info, info, false);
		} else {
			button.setText(info);
		}
	}

	/**
	 * The webView's bottom margin becomes h, making room, while the scroll view's margin is h
	 * minus its own height. For example, with height 100 and h 40 the margin is -60, so 40 px
	 * show. The parent must hold a view with id webView inside a RelativeLayout, or the cast
	 * fails.
	 */
	public void setToolbarHeight(int h) {
		View webView = parent.findViewById(R.id.webView);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
		params.bottomMargin = h;
		webView.setLayoutParams(params);
		webView.requestLayout();
		params = (RelativeLayout.LayoutParams) mHorizontalScrollView.getLayoutParams();
		params.bottomMargin = h - mHorizontalScrollView.getHeight();
		mHorizontalScrollView.setLayoutParams(params);
		mHorizontalScrollView.requestLayout();
	}

	@Override
	public void onClick(View arg0) {
		String name = (String) arg0.getTag();
		mSimditor.doSimditorCommand(name);
	}
}
