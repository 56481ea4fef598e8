/*
 * Keeps a process-wide list of JavaScript event subscriptions, each pairing an event name with a
 * bridge method on a page. triggerEvent calls the method on every page registered for that name
 * with the event data, then syncs widget data even when no subscription matched.
 */
package im.tower.android.webview;

import im.tower.android.TowerApplication;
import im.tower.android.widget.WidgetManager;

import java.util.ArrayList;
import java.util.Iterator;

public class WebViewEventManager{
	public static final String TAG = "WebViewEventManager";
	private static WebViewEventManager mWebViewEventManager = null;
	private ArrayList<JsEvent> events;
	
	private WebViewEventManager() {
		events = new ArrayList<JsEvent>();
	}
	
	public static WebViewEventManager getInstance()
	{
		if (mWebViewEventManager == null)
			mWebViewEventManager = new WebViewEventManager();
		
		return mWebViewEventManager;
	}
	
	/**
	 * Drops the singleton; the next getInstance starts with an empty list, so all registrations
	 * are lost.
	 */
	public static void Destroy() {
		mWebViewEventManager = null;
	}
	
	/**
	 * Duplicates are not merged: registering the same name and method twice means it runs twice
	 * per trigger.
	 */
	public void registerEvent(String name, String method,IPageFragment page)
	{
		JsEvent mJsEvent = new JsEvent(name, method, page);
		events.add(mJsEvent);
	}
	
	/**
	 * Removes every subscription of the page, matched by identity; Iterator.remove avoids a
	 * ConcurrentModificationException during the scan.
	 */
	public void unregisterEvent(IPageFragment page)
	{
	    Iterator<JsEvent> it = events.iterator();
        while (it.hasNext()) {
            JsEvent ev = it.next();
            if (ev.page == page) {
                it.remove();
            }
        }
	}
	
	public void triggerEvent(String name, String data)
	{
		Iterator<JsEvent> iter = events.iterator();
		while (iter.hasNext()) {
			JsEvent mJsEvent = iter.next();
			if (mJsEvent.name.equals(name)) {
				mJsEvent.page.callJsBridgeMethod(mJsEvent.action, data);
			}
		}
		// Refresh widget data after every triggered event
		WidgetManager.SyncDatafromTower(TowerApplication.getInstance());
	}
	
	class JsEvent {
		String name;
		String action;
		IPageFragment page;
		
		public JsEvent(String name, String action, IPageFragment page)
		{
			this.name = name;
			this.action = action;
			this.page = page;
		}
	}
}
