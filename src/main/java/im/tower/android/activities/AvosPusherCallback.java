package im.tower.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import im.tower.android.push.AvosPusher;
import im.tower.android.push.PushManager;
import im.tower.android.util.LOG;

import org.json.JSONException;

/**
 * Opened by the AVOS push SDK when the user taps a notification the SDK drew itself: opens the
 * notification in ContainerActivity the way AvosPusher's own notifications do, then closes.
 */
public class AvosPusherCallback extends Activity {

    private static final String TAG = "AvosPusherCallback";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The payload extra the push SDK puts on the intent.
        String data = getIntent().getStringExtra("com.avos.avoscloud.Data");
        try {
            // A null from convert opens nothing, but the activity still finishes.
            String msg = data == null ? null : AvosPusher.convert(this, data);
            if (msg != null) {
                Intent intent = new Intent(this, ContainerActivity.class);
                // Reuses a running ContainerActivity through onNewIntent and drops any activities
                // above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("menu_id", "notification");
                // The extra key comes from the active pusher, so ContainerActivity reads this the
                // same way for every pusher.
                intent.putExtra(PushManager.getInstance().getPusher().getExtraTag(), msg);
                startActivity(intent);
            }
        } catch (JSONException e) {
            LOG.e(TAG, "Received invalid JSON from push notification", e);
        }
        // Finishes on every path, including a JSON error, because this activity has no UI of its
        // own.
        finish();
    }
}
