/*
 * Builds the side navigation drawer: a list of server-defined menu items under a header, plus a
 * separate settings button. The header holds the user avatar and three quick buttons. Menus are
 * shown first from the H cache and then refreshed by an HTTP request; a changed list replaces the
 * cache, clears the saved current item and reselects. Each selection is persisted through
 * H.saveCurrentMenu and turned into a Bundle, cached per identifier in mBundles, for the SlideMenu
 * navigation methods. checked_item tracks the checked list row, and selecting a quick button
 * clears the row while selecting a row clears the buttons. An Intent carrying a menu_id extra can
 * preselect an item and open a page on top of it.
 */
package im.tower.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import im.tower.android.H;
import im.tower.android.R;
import im.tower.android.SlideMenu;
import im.tower.android.TowerApplication;
import im.tower.android.api.TowerScheme;
import im.tower.android.models.MenuItem;
import im.tower.android.models.MenuItemsHelper;
import im.tower.android.push.TowerNotification;
import im.tower.android.util.MenuIconBuilder;
import im.tower.android.util.PaddingFragment;
import im.tower.android.view.TowerWebView;
import im.tower.android.webview.PageFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

public class AutoLoadMenuFragment extends SlideMenu implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "AutoLoadMenuFragment";

    public static final String CALENDAR = "calendar";
    public static final String NOTIFICATION = "notification";
    public static final String SETTINGS = "local_settings";
    private static final boolean debug_reddot = false;

    DrawerAdapter mDrawerAdapter;
    private ListView mDrawerListView;

    private ImageButton mBtnSetting;
    private Button mBtnTodo;
    private Button mBtnStar;
    private Button mBtnMail;
    /**
     * Optional launch Intent from the second constructor. Its menu_id extra decides, at first load
     * only, whether the selection comes from the Intent rather than the saved item.
     */
    private Intent intent;

    /**
     * DrawerAdapter reads this list directly. It may stay null until the cache or the server
     * supplies menus, and list index i is drawer row i + 1 because of the header.
     */
    private List<MenuItem> mMenus;
    /**
     * Created lazily with one Bundle per identifier. Bundles are reused, so extras put on them
     * later survive reselection.
     */
    private HashMap<String, Bundle> mBundles;

    public AutoLoadMenuFragment() {
        super();
    }

    public AutoLoadMenuFragment(Intent intent) {
        super();
        this.intent = intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View container_view = inflater.inflate(R.layout.auto_sliding_menu_fragment, container, false);

        mDrawerListView = (ListView) container_view.findViewById(R.id.auto_listview);
        View header = inflater.inflate(R.layout.slide_menu_header, mDrawerListView, false);

        // The header becomes row 0 of the list, which shifts every menu row down by one.
        mDrawerListView.addHeaderView(header, null, true);
        ImageView avatarView = (ImageView) header.findViewById(R.id.avatar);
        try {
            String avatarUrl = H.getUserAvatar();
            DisplayImageOptions displayImageOptions = H.getImageOptionsBuilder().build();
            ImageLoader.getInstance().displayImage(avatarUrl, avatarView, displayImageOptions);
        } catch (IOException e) {
            // An IOException from H here closes the hosting activity instead of showing the
            // drawer.
            getActivity().finish();
        }

        // Each quick button carries a MenuItem tag holding only an identifier; onClick maps it
        // through convertIdentifier to a SlideMenu item id.
        mBtnTodo= (Button) header.findViewById(R.id.button1);
        MenuItem itemTodo = new MenuItem();
        itemTodo.setIdentifier("local_todo");
        mBtnTodo.setTag(itemTodo);
        mBtnTodo.setOnClickListener(this);

        mBtnStar = (Button) header.findViewById(R.id.button2);
        MenuItem itemStar = new MenuItem();
        itemStar.setIdentifier("local_star");
        mBtnStar.setTag(itemStar);
        mBtnStar.setOnClickListener(this);

        mBtnMail = (Button) header.findViewById(R.id.button3);
        MenuItem itemMail = new MenuItem();
        itemMail.setIdentifier("local_mail");
        mBtnMail.setTag(itemMail);
        mBtnMail.setOnClickListener(this);

        mBtnSetting = (ImageButton) container_view.findViewById(R.id.btnSettings);
        // Unlike the quick buttons, the settings item carries a title and a page URL, because
        // convertIdentifier returns 0 for it and it is opened as a page Bundle.
        MenuItem settingsItem = new MenuItem();
        settingsItem.setIdentifier(SETTINGS);
        settingsItem.setTitle(getString(R.string.title_fragment_settings));
        settingsItem.setPageUrl(PageFragment.getSettingsPath());
        mBtnSetting.setTag(settingsItem);
        mBtnSetting.setOnClickListener(this);

        // The adapter ignores its own storage and reads mMenus, so it only needs
        // notifyDataSetChanged after mMenus changes.
        mDrawerAdapter = new DrawerAdapter(getActivity(), R.layout.slide_menu_item, R.id.menu_button);
        mDrawerListView.setOnItemClickListener(this);
        mDrawerListView.setAdapter(mDrawerAdapter);

        // Runs last, after the list and buttons exist, because it may check rows and activate
        // buttons straight away.
        loadMenusFromMobileApp();

        return container_view;
    }

    private void setupSelectItem() {

        if (mMenus == null)
            return;

        MainNavSelectCurrentItem();
        // getCurrentItem falls back to the first menu, so mMenus must be non-empty at this point.
        MenuItem s = (MenuItem) getCurrentItem();

        // check the matching list entry (position 0 is the header)
        for (int i = 0; i < mMenus.size(); i++) {
            if (mMenus.get(i).getIdentifier().equals(s.getIdentifier())) {
                // Example: a match at index 2 checks row 3 and stores 3 in checked_item.
                mDrawerListView.setItemChecked(i + 1, true);
                checked_item = i + 1;
                break;
            }
        }

        // otherwise activate the matching quick button
        if (checked_item == 0) {
            // The case values must match convertIdentifier. That method returns 0 for settings, so
            // the ITEM_SETTINGS case is never reached from here.
            switch (convertIdentifier(s)) {
                case SlideMenu.ITEM_TODO:
                    mBtnTodo.setActivated(true);
                    break;
                case SlideMenu.ITEM_STAR:
                    mBtnStar.setActivated(true);
                    break;
                case SlideMenu.ITEM_MAIL:
                    mBtnMail.setActivated(true);
                    break;
                case SlideMenu.ITEM_SETTINGS:
                    mBtnSetting.setActivated(true);
            }
        }
    }

    /**
     * Maps local_todo, local_star and local_mail to ITEM_TODO, ITEM_STAR and ITEM_MAIL. Everything
     * else returns 0 and is opened as a page, including settings and a null item.
     */
    private int convertIdentifier(MenuItem s) {
        // map local quick button identifiers to nav ids; 0 means a regular menu item
        if (s != null) {

            String id = s.getIdentifier();
            if (id.equals("local_todo")) {
                return SlideMenu.ITEM_TODO;
            } else if (id.equals("local_star")) {
                return SlideMenu.ITEM_STAR;
            } else if (id.equals("local_mail")) {
                return SlideMenu.ITEM_MAIL;
            } else if (id.equals("local_settings")) {
                if (s.getPageUrl() == null) {
                    s.setTitle(getString(R.string.title_fragment_settings));
                    s.setPageUrl(PageFragment.getSettingsPath());
                }
                return 0;
            } else
                return 0;
        }
        return 0;
    }

    /**
     * Read by DrawerAdapter.getView for every row. Toggling it redraws the rows through
     * notifyDataSetChanged.
     */
    private boolean enableNotificationRedDot = false;
    @Override
    public void enableNotificationRedDot() {
        enableNotificationRedDot = true;
        if (mDrawerAdapter != null) {
            mDrawerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void disableNotificationRedDot() {
        enableNotificationRedDot = false;
        if (mDrawerAdapter != null) {
            mDrawerAdapter.notifyDataSetChanged();
        }
        TowerNotification.cancelAllTowerNotification();
    }

    @Override
    public void onClick(View v) {
        Object obj = v.getTag();
        if (obj instanceof MenuItem) {
            MenuItem item = (MenuItem) obj;

            // The item is saved before navigating, so getCurrentItem and later restores see it.
            saveCurrentItem(item);

            int Id = convertIdentifier(item);
            switch (Id) {
                case 0:
                    onMainNavItemSelected(item);
                    break;
                default:
                    onMainNavItemSelected(Id);
            }
            // After navigation, which clears the quick buttons for a page item such as settings.
            updateQuickButtons(v);
        }
    }
    /**
     * Given a view, only that view ends activated and any checked list row is unchecked. Given
     * null, all four buttons end deactivated and the list is left alone. mBtnTodo is null until
     * onCreateView has run.
     */
    private void updateQuickButtons(View item) {
        // only handle for quick tab
        if (mBtnTodo == null)
            return;

        mBtnTodo.setActivated(false);
        mBtnStar.setActivated(false);
        mBtnMail.setActivated(false);
        mBtnSetting.setActivated(false);
        if (item != null) {
            item.setActivated(true);

            // uncheck original
            if (checked_item != 0) {
                mDrawerListView.setItemChecked(checked_item, false);
                checked_item = 0;
            }
        }
    }

    /**
     * Drawer row currently checked, counting the header as row 0; a value of 0 means no menu row
     * is checked.
     */
    private int checked_item = 0;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // ignore header.
        if (position == 0) {
            // Re-checks the previously checked row, so a tap on the header does not change the
            // visible selection.
            mDrawerListView.setItemChecked(checked_item, true);
            return;
        }

        MenuItem mItem = (MenuItem)parent.getItemAtPosition(position);
        if (mItem != null) {
            // The item is saved and its row checked before navigating; the MenuItem overload then
            // clears the quick buttons.
            saveCurrentItem(mItem);
            mDrawerListView.setItemChecked(position, true);
            checked_item = position;
            onMainNavItemSelected(mItem);
        }
    }

    @Override
    public void saveCurrentItem (Object obj) {
        if (obj instanceof MenuItem)
            H.saveCurrentMenu((MenuItem)obj);
    }

    @Override
    public Object getCurrentItem () {
        // Falls back to the first menu when nothing is saved. With mMenus null or empty this
        // throws, so callers load mMenus first.
        MenuItem mItem = H.getCurrentMenu();

        // in case H.getCurrentMenu() == null
        if (mItem == null) {
            // returns first element.
            mItem = mMenus.get(0);
        }

        return mItem;
    }

    @Override
    public void setCurrentItemNotifications () {
        // selectItem only records and checks the item; it does not show it.
        selectItem(NOTIFICATION);
    }

    @Override
    public void selectItemProjects () {
        selectItem("projects");
    }

    @Override
    public boolean CurrentItemIsNotification () {
        // return false when no menus are available
        if (mMenus == null) {
            // Loads the cached menus lazily; if there are none, the answer is false.
            mMenus = H.getMenus();
        }

        if (mMenus != null) {
            MenuItem s = (MenuItem) getCurrentItem();
            return s.getIdentifier().equals(NOTIFICATION);
        }
        return false;
    }

    @Override
     public void MainNavSelectCurrentItem() {

        // skip when no menus are available
        if (mMenus == null) {
            mMenus = H.getMenus();
        }

        if (mMenus != null) {
            MenuItem s = (MenuItem) getCurrentItem();
            // Local quick items go to the int overload. Everything else, including settings, goes
            // through a Bundle.
            int Id = convertIdentifier(s);

            switch (Id) {
                case 0:
                    onMainNavItemSelected(s);
                    break;
                default:
                    onMainNavItemSelected(Id);
            }
        }
    }

    private void onMainNavItemSelected(MenuItem mItem) {

        Bundle mBundle = getBundleByMenuItem(mItem);

        // Clears the quick buttons first; when the call comes from onClick, the tapped button is
        // activated again afterwards.
        updateQuickButtons(null);
        onMainNavItemSelected(mBundle);
    }

    private Bundle getBundleByMenuItem(MenuItem mItem) {
        // create or get
        if (mBundles == null) {
            mBundles = new HashMap<String, Bundle>();
        }

        // Bundles are keyed by identifier. A reused Bundle keeps earlier extras such as
        // extra_data, while its path and title are refreshed from the item.
        Bundle mBundle = mBundles.get(mItem.getIdentifier());
        if (mBundle == null) {
            mBundle = new Bundle();
            mBundle.putString("slide_menu", mItem.getIdentifier());
            mBundle.putString("path", mItem.getPageUrl());
            mBundle.putString("title", mItem.getTitle());

            mBundles.put(mItem.getIdentifier(), mBundle);

        } else {
            mBundle.putString("path", mItem.getPageUrl());
            mBundle.putString("title", mItem.getTitle());
        }
        return mBundle;
    }

    private void loadMenusFromMobileApp() {
        mMenus = H.getMenus();
        if (mMenus != null) {
            mDrawerAdapter.notifyDataSetChanged();
            // this.intent is only consulted here, on the first load.
            if (!isLaunchedByTowerScheme(intent)) // check intent at first time
                setupSelectItem();
            else
                LaunchedByTowerScheme();
        } else {
            // load padding
            Bundle bundle = new Bundle();
            // With no cached menus, a placeholder fragment is shown until the server reply
            // arrives.
            bundle.putString("fragment_class", PaddingFragment.class.getName());
            onMainNavItemSelected(bundle);
        }

        AsyncHttpClient mClient = new AsyncHttpClient();
        String url = TowerWebView.getMobileAppPath("menus");
        String cookie = H.getCookie(url);
        // The cookie stored for the menus URL is sent with the request, so the server answers for
        // the signed-in session.
        mClient.addHeader("Cookie", cookie);
        mClient.get(TowerApplication.getInstance(), url, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                try {
                    List<MenuItem> menus = MenuItemsHelper.getMenus(response);
                    boolean save = false;
                    if (mMenus == null) {
                        save = true;
                    } else {
                        // List.equals compares the lists element by element with MenuItem.equals.
                        // An identical list leaves the current selection untouched.
                        if (!mMenus.equals(menus)) {
                            save = true;
                        }
                    }

                    if (save) {
                        mMenus = menus;
                        mDrawerAdapter.notifyDataSetChanged();
                        H.saveMenus(mMenus);
                        // The saved current item may be missing from the new list, so it is
                        // cleared and setupSelectItem falls back to the first menu.
                        H.clearCurrentMenu();
                        setupSelectItem();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void selectItem (String selectedItemIdentifier) {
        if (mMenus == null)
            mMenus = H.getMenus();

        // Settings is not a list row. It is built as a page item instead, and any checked row is
        // cleared.
        if (!selectedItemIdentifier.equals(SETTINGS)) {
            // Nothing to select before any menus are cached.
            for (int i = 0; mMenus != null && i < mMenus.size(); i++) {
                // Without a match nothing is saved or checked, and the previous current item
                // stays.
                if (mMenus.get(i).getIdentifier().equals(selectedItemIdentifier)) {
                    saveCurrentItem(mMenus.get(i));

                    // The list may not exist yet, but checked_item is still set so later code
                    // knows which row to use.
                    if (mDrawerListView != null)
                        mDrawerListView.setItemChecked(i + 1, true);
                    checked_item = i + 1;
                    break;
                }
            }
        } else {
            MenuItem settingsItem = new MenuItem();
            settingsItem.setIdentifier(SETTINGS);
            settingsItem.setTitle(getString(R.string.title_fragment_settings));
            settingsItem.setPageUrl(PageFragment.getSettingsPath());

            if (checked_item != 0) {
                mDrawerListView.setItemChecked(checked_item, false);
                checked_item = 0;
            }

            saveCurrentItem(settingsItem);
        }
    }

    @Override
    public void setCurrentItemfromIntent(Intent intent) {
        if (isLaunchedByTowerScheme(intent)){
            String menu_id = intent.getStringExtra("menu_id");
            // Updates the saved current item, so the getCurrentItem calls below return the menu
            // named by the Intent.
            selectItem(menu_id);

            // try push data into bundle
            String extra_data = intent.getStringExtra("extra_data");
            if (extra_data != null) {
                // get current menu and set extra data to bundle
                MenuItem menu = (MenuItem) getCurrentItem();
                Bundle base = getBundleByMenuItem(menu);
                // The extra is stored on the cached Bundle, so it is also delivered the next time
                // this menu is opened.
                base.putString("extra_data", extra_data);
            }

            // try get pageUrl
            Bundle page = getBundleByMenuIdfromNewIntent(intent);
            // A non-null result means the Intent names a page inside the menu. The menu Bundle and
            // the page Bundle are then opened together as a stack, with the menu below the page.
            if (page != null) {
                ArrayList<Bundle> bundles = new ArrayList<Bundle>();

                MenuItem menu = (MenuItem)getCurrentItem();
                Bundle base = getBundleByMenuItem(menu);
                bundles.add(base);
                bundles.add(page);
                mWebViewUIHelper.openStack(bundles);

            } else {
                MainNavSelectCurrentItem();
            }
        }
    }

    private Bundle getBundleByMenuIdfromNewIntent(Intent intent) {
        String menu_id = intent.getStringExtra("menu_id");

        // A notification menu_id without the TowerScheme flag is read from a posted notification;
        // every other case is read as a scheme link. menu_id is non-null here because
        // isLaunchedByTowerScheme checks it first.
        if (menu_id.equals(NOTIFICATION) && !intent.getBooleanExtra("TowerScheme", false)) {
            return TowerNotification.getInfofromNotification(intent);
        }
        else {
            return TowerScheme.getBundlefromIntent(intent);
        }
    }

    private boolean isLaunchedByTowerScheme(Intent intent) {
        // Any Intent with a menu_id extra counts, including one opened from a notification.
        return ((intent != null) &&
                ((intent.getStringExtra("menu_id")) != null));
    }

    private void LaunchedByTowerScheme() {
        setCurrentItemfromIntent(intent);
    }

    class DrawerAdapter extends ArrayAdapter<MenuItem> {

        private LayoutInflater inflater;
        private int layout;
        private int id;

        public DrawerAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
            inflater = LayoutInflater.from(context);
            layout = resource;
            this.id = textViewResourceId;
        }

        @Override
        public MenuItem getItem(int position) {
            // Reads mMenus directly; getCount reports 0 while mMenus is null, so the list asks for
            // no items then.
            return mMenus.get(position);
        }

        @Override
        public int getCount() {
            return mMenus == null ? 0 : mMenus.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(layout, parent, false);
            }

            MenuItem item = getItem(position);

            TextView button = (TextView) convertView.findViewById(id);
            button.setText(item.getTitle());

            // default
            boolean red_dot = false;

            // only the notification item shows the red dot
            if (enableNotificationRedDot && item.getIdentifier().equals(NOTIFICATION)) {
                red_dot = true;
            }

            // load icons
            MenuIconBuilder mb = MenuIconBuilder.getInstance();
            mb.Icon(getActivity(), button, item.getIconUrl(), item.getSelectedIconUrl(), red_dot);

            return convertView;
        }
    }
}
