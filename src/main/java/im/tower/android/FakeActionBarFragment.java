/*
 * Draws a title bar inside ContainerActivity whose left button depends on the fragment's place in
 * the activity's stack. At the bottom it opens the menu and shows a red dot for unread
 * notifications; anywhere else it is a back button that pops. The red dot is synced from
 * LocalStorage on resume, then kept current by a local broadcast receiver registered between
 * onResume and onPause.
 */
package im.tower.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import im.tower.android.activities.ContainerActivity;
import im.tower.android.push.PushManager;
import im.tower.android.util.LocalStorage;

public class FakeActionBarFragment extends Fragment {

	private ImageButton mMenuButton;
	/**
	 * True when there are no arguments, or when IS_BOTTOM is absent or true.
	 */
	private boolean mIsStackBottom;
	private ContainerActivity mActivity;
	private LocalBroadcastManager mLbm;
	private BroadcastReceiver mNotificationReceiver;
	private IntentFilter mNotificationIntentFilter;
	
	public static final String TITLE = "title";
	public static final String TITLE_RES = "title_res";
	public static final String IS_BOTTOM = "is_bottom";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Because of this cast, the fragment can only be attached to a ContainerActivity; any
		// other host throws ClassCastException.
		mActivity = (ContainerActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Stored in a field so setTitleOnClickListener can reach the title view after creation.
		layout = (ViewGroup) inflater.inflate(R.layout.fake_action_bar, container, false);
		Bundle args = getArguments();
		TextView tv = (TextView) layout.findViewById(R.id.title);
		tv.setOnClickListener(mTitleOnClickListener);
		// TITLE_RES wins over TITLE. With arguments but neither key, the layout's own title text
		// stays visible; without arguments the title is hidden.
		if (args!=null) {
			if(args.containsKey(TITLE_RES)){
				tv.setText(args.getInt(TITLE_RES));
			}else if(args.containsKey(TITLE)){
				tv.setText(args.getString(TITLE));
			}
		}else{
			tv.setVisibility(View.GONE);
		}
		
		ImageButton mLeftButton = (ImageButton) layout.findViewById(R.id.titlebar_btn_left);
		
		mIsStackBottom = args == null || args.getBoolean(IS_BOTTOM, true);
		
		if(mIsStackBottom){
			mMenuButton = mLeftButton;

			mMenuButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					mActivity.showMenu();
				}
			});

			// The receiver and filter are created only at the stack bottom. The lifecycle methods
			// use a non-null mMenuButton to mark that case.
			mLbm = LocalBroadcastManager.getInstance(mActivity);
			mNotificationReceiver = new BroadcastReceiver(){
	
				@Override
				public void onReceive(Context context, Intent intent) {
					// Only the two actions in the filter arrive here, so any action other than
					// notificationReceived is a clear. A notification from another team leaves the
					// dot as it is.
					if(intent.getAction().equals("im.tower.android.action.notificationReceived")){
						if(PushManager.isNotificationFromCurrentTeam(intent)){
							enableNotificationRedDot();
						}
					}else{
						disableNotificationRedDot();
					}
				}
				
			};
			mNotificationIntentFilter = new IntentFilter();
			mNotificationIntentFilter.addAction("im.tower.android.action.notificationReceived");
			mNotificationIntentFilter.addAction("im.tower.android.action.notificationCleared");
		}else{
			mLeftButton.setImageResource(R.drawable.titlebar_btn_back);
			mLeftButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					mActivity.pop();
				}
			});
		}
		
		return layout;
	}
    @Override
    public void onResume () {   
    	super.onResume();
    	if(mMenuButton != null){
    		// Syncs from LocalStorage before registering, so a notification that arrived while
    		// paused, when no receiver was registered, still shows.
    		toggleNotificationsRedDot();
			mLbm.registerReceiver(mNotificationReceiver, mNotificationIntentFilter);
    	}
    }
    @Override
    public void onPause (){
    	super.onPause();
    	// Pairs with the registration in onResume. Both are skipped for bars that are not at the
    	// bottom, where mLbm stays null.
    	if(mMenuButton != null){
			mLbm.unregisterReceiver(mNotificationReceiver);
    	}
    }
	protected void toggleNotificationsRedDot(){
		if(mMenuButton != null){
			if(LocalStorage.getBoolean("hasNotification", false)){
				enableNotificationRedDot();
			}else{
				disableNotificationRedDot();
			}
		}
	}
	protected void enableNotificationRedDot() {
		if(mMenuButton != null){
			mMenuButton.setImageResource(R.drawable.titlebar_btn_menu_with_reddot);
		}
	}

	protected void disableNotificationRedDot() {
		if(mMenuButton != null){
			mMenuButton.setImageResource(R.drawable.titlebar_btn_menu);
		}
	}

	private ViewGroup layout;

	/**
	 * May be called before onCreateView: the listener is stored and applied when the layout is
	 * created.
	 */
	public void setTitleOnClickListener(View.OnClickListener l){
		mTitleOnClickListener = l;
		if(layout!=null){
			layout.findViewById(R.id.title).setOnClickListener(l);
		}
	}
	private View.OnClickListener mTitleOnClickListener;
}
