package im.tower.android.activities;

import android.content.Intent;
import android.os.Bundle;

import im.tower.android.H;
import im.tower.android.api.TowerScheme;
import im.tower.android.push.PushManager;

/**
 * click app
 * display loading screen
 * 
 * user whether has login
 * if login, direct into ContainerActivity (or LoginMobileActivity without a current team)
 * if not, direct into LoginMobileActivity
 *
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A scheme link may give the target screen; when it does, it replaces the default choice
        // below.
        Intent intent = TowerScheme.getIntentfromScheme(this, getIntent());
        
        if(H.hasUser()) {
        	if(intent == null){
        		//if has recently team, or goto LaunchPad
        		if(H.hasCurrentTeam()){
        			intent = new Intent(SplashActivity.this, ContainerActivity.class);
        		} else{
        			intent = new Intent(SplashActivity.this, LoginMobileActivity.class);
        		}
        	}
			
			// A stored user with no push channel is logged out and sent to login, even if a link
			// intent was found.
			String push_clientid = H.getPushChannelfromJS();
			
			if (push_clientid == null) {
				H.clearUser();
		        intent = null;
			} else{
				PushManager.getInstance().resume();
				PushManager.getInstance().register(push_clientid, null);
			} 
        } 
        
        // Reached with no user, or after the user was cleared; both go to the login web screen.
        if (intent == null) {
        	intent = new Intent(SplashActivity.this, LoginMobileActivity.class);
        }
        startActivity(intent);

        // Finishing keeps the splash screen out of the back stack.
        finish();
    }
}
