/*
 * Builds the concrete slide menu: it inflates the layout, loads the user avatar, and gives each
 * nav button a listener that stores its item id, updates the highlighted button and forwards the
 * selection. updateButtons reads the selection back from LocalStorage, so the highlight follows
 * whatever was saved, including through selectItemProjects. The notification red dot is shown by
 * swapping the left drawable of the notifications button.
 */
package im.tower.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import im.tower.android.util.LocalStorage;

import java.io.IOException;

public class SlidingMenuFragment extends SlideMenu {

    private Button mBtnProgresses, mBtnProjects, mBtnNotifications,
            mBtnSearch, mBtnCal, mBtnTodo, mBtnStar, mBtnMail;
    private ImageButton mBtnSettings;

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View menu = inflater.inflate(R.layout.sliding_menu, container, false);
        ImageView avatarView = (ImageView)menu.findViewById(R.id.avatar);
        // An IOException while setting up the avatar finishes the hosting activity; image display
        // goes through the shared ImageLoader that the application configures at startup.
        try {
            String avatarUrl = H.getUserAvatar();
            DisplayImageOptions displayImageOptions = H.getImageOptionsBuilder().build();
            ImageLoader.getInstance().displayImage(avatarUrl, avatarView, displayImageOptions);
        } catch (IOException e) { getActivity().finish();
        }

        mBtnProgresses = (Button) menu.findViewById(R.id.btnProgresses);
        mBtnProgresses.setOnClickListener(new MainNavButtonOnClickListener(SlideMenu.ITEM_PROGRESSES));
        mBtnProjects = (Button) menu.findViewById(R.id.btnProjects);
        mBtnProjects.setOnClickListener(new MainNavButtonOnClickListener(SlideMenu.ITEM_PROJECTS));
        mBtnNotifications = (Button) menu.findViewById(R.id.btnNotifications);
        mBtnNotifications.setOnClickListener(new MainNavButtonOnClickListener(SlideMenu.ITEM_NOTIFICATIONS));
        mBtnSearch = (Button) menu.findViewById(R.id.btnSearch);
        mBtnSearch.setOnClickListener(new MainNavButtonOnClickListener(SlideMenu.ITEM_SEARCH));
        mBtnCal = (Button) menu.findViewById(R.id.btnCal);
        mBtnCal.setOnClickListener(new MainNavButtonOnClickListener(SlideMenu.ITEM_CAL));

        mBtnSettings = (ImageButton) menu.findViewById(R.id.btnSettings);
        // Settings stores and forwards its id like the other buttons, but updateButtons highlights
        // no button for it.
        mBtnSettings.setOnClickListener(new MainNavButtonOnClickListener(SlideMenu.ITEM_SETTINGS));

        mBtnTodo = (Button) menu.findViewById(R.id.button1);
        mBtnTodo.setOnClickListener(new MainNavButtonOnClickListener(SlideMenu.ITEM_TODO));
        mBtnStar = (Button) menu.findViewById(R.id.button2);
        mBtnStar.setOnClickListener(new MainNavButtonOnClickListener(SlideMenu.ITEM_STAR));
        mBtnMail = (Button) menu.findViewById(R.id.button3);
        mBtnMail.setOnClickListener(new MainNavButtonOnClickListener(SlideMenu.ITEM_MAIL));

        updateButtons();

        return menu;
    }

    /**
     * Each button gets its own listener holding the item id it stands for.
     */
    class MainNavButtonOnClickListener implements View.OnClickListener{
        protected int mItemId;
        public MainNavButtonOnClickListener(int itemId){
            mItemId = itemId;
        }

        @Override
        public void onClick(View v) {
            // The id is saved before updateButtons runs, because updateButtons reads the selection
            // from storage rather than from this listener.
            saveCurrentItem(mItemId);
            updateButtons();
            onMainNavItemSelected(mItemId);
        }
    }

    /**
     * Clears all eight Button views (the settings ImageButton is not touched), then activates the
     * one for the stored item.
     */
    protected void updateButtons() {
        mBtnProgresses.setActivated(false);
        mBtnProjects.setActivated(false);
        mBtnNotifications.setActivated(false);
        mBtnSearch.setActivated(false);
        mBtnCal.setActivated(false);
        mBtnTodo.setActivated(false);
        mBtnStar.setActivated(false);
        mBtnMail.setActivated(false);
        // A stored value of 0 or any unknown value falls to the default branch, so Progresses is
        // highlighted when nothing has been saved yet.
        switch(LocalStorage.getInt("currentMainNavItem", 0)){
            case SlideMenu.ITEM_PROJECTS:
                mBtnProjects.setActivated(true);
                break;
            case SlideMenu.ITEM_NOTIFICATIONS:
                mBtnNotifications.setActivated(true);
                break;
            case SlideMenu.ITEM_TODO:
                mBtnTodo.setActivated(true);
                break;
            case SlideMenu.ITEM_STAR:
                mBtnStar.setActivated(true);
                break;
            case SlideMenu.ITEM_MAIL:
                mBtnMail.setActivated(true);
                break;
            case SlideMenu.ITEM_SEARCH:
                mBtnSearch.setActivated(true);
                break;
            case SlideMenu.ITEM_CAL:
                mBtnCal.setActivated(true);
                break;
            case SlideMenu.ITEM_SETTINGS:
                break;
            case SlideMenu.ITEM_PROGRESSES:
                default:
                mBtnProgresses.setActivated(true);
                break;
        }
    }

    @Override
    public void selectItem(String slide_menu) {

    }

    @Override
    public void selectItemProjects() {
        // super stores ITEM_PROJECTS first, so updateButtons then highlights Projects.
        super.selectItemProjects();
        updateButtons();
        onMainNavItemSelected(SlideMenu.ITEM_PROJECTS);
    }

    @Override
    public void setCurrentItemfromIntent(Intent intent) {

    }

    @Override
    public void enableNotificationRedDot() {
        // Only the left drawable is set; passing null for the other three clears them.
        mBtnNotifications.setCompoundDrawablesWithIntrinsicBounds(
            getResources().getDrawable(R.drawable.lpanel_ic_notifications_with_reddot),
                null, null, null);
    }

    @Override
    public void disableNotificationRedDot() {
        mBtnNotifications.setCompoundDrawablesWithIntrinsicBounds(
            getResources().getDrawable(R.drawable.lpanel_ic_notifications),
                null, null, null);
    }
}
