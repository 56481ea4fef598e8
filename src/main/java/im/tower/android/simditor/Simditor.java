/*
 * Base class for an editor host. It builds one Toolbar on the first show and reuses it, and
 * forwards button updates and dismissal to it. It runs scripts through one JSExector, and
 * subclasses handle the toolbar's button clicks in doSimditorCommand.
 */
package im.tower.android.simditor;

import android.view.ViewGroup;
import android.webkit.WebView;

import im.tower.android.R;
import im.tower.android.util.LOG;

import org.json.JSONObject;

public abstract class Simditor {
	
	public final static String TAG = "Simditor";
	
	private Toolbar mToolbar;
	private JSExector mJSExector;
	
	public void showSimditorToolbar(ViewGroup parent,JSONObject json){
		if (mToolbar == null) {
			// The toolbar size is fixed at creation from the parent's current width, and later
			// calls with another parent reuse the first toolbar.
			int w = parent.getWidth();
			int h = (int) parent.getContext().getResources().getDimension(R.dimen.simditor_toolbar_height);
			mToolbar = new Toolbar(this, parent, w, h);
		}
		mToolbar.show(json);
	}
	
	public void updateSimditorButton(JSONObject json) {
		if (mToolbar != null) {
			mToolbar.updateMenu(json);
		}else{
			LOG.e(TAG, "updateSimditorButton mToolbar is null");
		}
	}
	
	public void dismiss(){
		if (mToolbar != null) {
			mToolbar.dismiss();
		}
	}
	
	/**
	 * Called by Toolbar with the clicked button's menu name.
	 */
	public abstract void doSimditorCommand(String name);
	
	public void execjs(WebView webview,String jscode){
		// The executor binds to the first WebView passed; later calls with another WebView still
		// run scripts in the first one.
		if(mJSExector == null)
			mJSExector = new JSExector(webview);
		mJSExector.exec(jscode);
	}

}
