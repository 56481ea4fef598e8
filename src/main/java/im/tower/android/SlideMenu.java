/*
 * Base class for the navigation menu fragment. It stores the selected main-nav item as an integer
 * in LocalStorage under "currentMainNavItem" and forwards selections to the IWebViewUIHelper taken
 * from the attaching activity. While resumed, it turns the notification red dot on or off from the
 * stored flag and from local broadcasts, through enableNotificationRedDot and
 * disableNotificationRedDot.
 */
package im.tower.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import im.tower.android.push.PushManager;
import im.tower.android.util.LocalStorage;

public abstract class SlideMenu extends ISlideMenu {
    
    /**
     * Item ids run from 1 to 9 in steps of one; the stored default 0 matches none of them.
     */
    public static final int ITEM_PROGRESSES = 1;
    public static final int ITEM_PROJECTS = 2;
    public static final int ITEM_NOTIFICATIONS = ITEM_PROJECTS+1;
    public static final int ITEM_SETTINGS = ITEM_NOTIFICATIONS+1;
    public static final int ITEM_TODO = ITEM_SETTINGS+1;
    public static final int ITEM_STAR = ITEM_TODO+1;
    public static final int ITEM_MAIL = ITEM_STAR+1;
    public static final int ITEM_SEARCH = ITEM_MAIL+1;
    public static final int ITEM_CAL = ITEM_SEARCH+1;

    protected IWebViewUIHelper mWebViewUIHelper;

    protected BroadcastReceiver mNotificationReceiver;
    protected IntentFilter mNotificationIntentFilter;

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // If the activity does not implement IWebViewUIHelper, the helper stays null until
        // setWebViewUIHelper is called.
        if(activity instanceof IWebViewUIHelper){
            this.setWebViewUIHelper((IWebViewUIHelper)activity);
        }
    }

    @Override
    public void setWebViewUIHelper(IWebViewUIHelper webViewUIHelper) {
        this.mWebViewUIHelper = webViewUIHelper;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A "received" broadcast lights the dot only when it belongs to the current team;
                // the other action in the filter, "cleared", always turns it off.
                if (intent.getAction().equals("im.tower.android.action.notificationReceived")) {
                    if (PushManager.isNotificationFromCurrentTeam(intent)) {
                        enableNotificationRedDot();
                    }
                } else {
                    disableNotificationRedDot();
                }
            }
        };
        mNotificationIntentFilter = new IntentFilter();
        mNotificationIntentFilter.addAction("im.tower.android.action.notificationReceived");
        mNotificationIntentFilter.addAction("im.tower.android.action.notificationCleared");
    }

    /**
     * 通知红点
     */
    protected void toggleNotificationsRedDot() {
        // The dot is restored from the stored flag because broadcasts sent while paused are not
        // received.
        if (LocalStorage.getBoolean("hasNotification", false)) {
            enableNotificationRedDot();
        } else {
            disableNotificationRedDot();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // init notifications red dot
        toggleNotificationsRedDot();
        // register receivers
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        // Registered here and removed in onPause, so the receiver listens only while the fragment
        // is resumed.
        lbm.registerReceiver(mNotificationReceiver, mNotificationIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregister receivers
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.unregisterReceiver(mNotificationReceiver);
    }
    
    public void saveCurrentItem(Object item){
        // The item must be an Integer, or the cast throws.
        int value = ((Integer)item).intValue();
        LocalStorage.commitInt("currentMainNavItem", value);
    }

    public Object getCurrentItem(){
        return LocalStorage.getInt("currentMainNavItem", 0);
    }

    @Override
    public void setCurrentItemNotifications() {
        saveCurrentItem(SlideMenu.ITEM_NOTIFICATIONS);
    }

    @Override
    public void selectItemProjects(){
        saveCurrentItem(SlideMenu.ITEM_PROJECTS);
    }

    @Override
    public boolean CurrentItemIsNotification(){
        return (Integer)getCurrentItem() == ITEM_NOTIFICATIONS;
    }

    @Override
    public void MainNavSelectCurrentItem(){
        // Re-sends the stored selection; with nothing stored this is item 0.
        int item = (Integer)getCurrentItem();
        onMainNavItemSelected(item);
    }

    public void onMainNavItemSelected(int item){
        mWebViewUIHelper.onMainNavItemSelected(item);
    }

    public void onMainNavItemSelected(Bundle item){
        mWebViewUIHelper.onMainNavItemSelected(item);
    }
}
