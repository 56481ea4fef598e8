package im.tower.android;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.ValueCallback;

import java.util.ArrayList;

/**
 * What pages and the side menu ask of the activity that hosts them: the page stack, the side
 * menu, file choosing and the two-factor page.
 */
public interface IWebViewUIHelper {

    void push(Bundle args);

    void pop();

    /**
     * jsAction is handed on to the page stack with the pop.
     */
    void pop(String jsAction);

    void popAndRefresh();

    void popAndReload(Bundle args);

    void openStack(ArrayList<Bundle> args);

    String getStackInfo();

    void clearNotification();

    void showAudioPlayer(Bundle args);

    void setCsrfToken(String token);

    void showMenu();

    ISlideMenu getSlideMenu();

    /**
     * category comes back as the category of the ACTION_UPLOAD_DONE_API19 broadcast, so only the
     * page that asked receives the answer.
     */
    void openFileChooserApi19(String category);

    /**
     * A newer call first answers any pending callback with null.
     */
    void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture);

    void TwoFactorAuth(Fragment fragment);

    void onMainNavItemSelected(int item);

    void onMainNavItemSelected(Bundle item);
}
