/*
 * Abstract side-menu fragment that ContainerActivity creates as an AutoLoadMenuFragment and places
 * behind its page pager.
 */
package im.tower.android;

import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * The side menu as the container and its pages see it.
 */
public abstract class ISlideMenu extends Fragment {

    public abstract void setWebViewUIHelper(IWebViewUIHelper webViewUIHelper);

    public abstract void setCurrentItemNotifications();

    public abstract void selectItemProjects();

    public abstract boolean CurrentItemIsNotification();

    public abstract void MainNavSelectCurrentItem();

    public abstract void selectItem(String slide_menu);

    /**
     * ContainerActivity.onNewIntent calls this after setIntent, so the intent passed is the one
     * just delivered.
     */
    public abstract void setCurrentItemfromIntent(Intent intent);

    public abstract void enableNotificationRedDot();

    public abstract void disableNotificationRedDot();
}
