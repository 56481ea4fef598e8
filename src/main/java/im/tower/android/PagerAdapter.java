/*
 * Keeps a stack of argument Bundles, one per page, and shows it through a ViewPager, building one
 * fragment for each Bundle and dropping fragments whose Bundle has left the stack. push, pop,
 * restack, popAndReload and openStack act on the UI thread. Those that edit the stack then call
 * notifyDataSetChanged and set the sliding menu touch mode and the pager scroll lock. The pop
 * variants only move the pager back, and onPageScrollStateChanged trims the pages right of the
 * settled page once scrolling goes idle. onPause saves the stack as JSON in local storage,
 * onResume may rebuild it through openStack, and onDestroy releases the fragment cache.
 */
package im.tower.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import im.tower.android.activities.ContainerActivity;
import im.tower.android.me.MailsFragment;
import im.tower.android.util.FragmentCache;
import im.tower.android.util.PaddingFragment;
import im.tower.android.view.FixedViewPager;
import im.tower.android.webview.IPageFragment;

import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the pager's adapter and its page-change listener, so stack trimming in
 * onPageScrollStateChanged only happens if the pager is given this object as its listener.
 */
public class PagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

    public static final String TAG = "PagerAdapter";

    protected final ContainerActivity mActivity;
    protected final FixedViewPager mPager;
    /**
     * Index in the stack equals pager position; index 0 is the root page and may carry
     * "slide_menu". Fragments are tied back to entries by their arguments Bundle, which does not
     * override equals, so lookups match by identity.
     */
    protected final Stack<Bundle> mPageStack = new Stack<Bundle>();
    /**
     * The pager keeps up to this many pages alive on each side of the current one; onResume uses
     * the same number to work out how many children the pager should hold.
     */
    private static final int OFF_SCREEN_PAGE_LIMIT = 3;
    private FragmentCache mFragmentCache;
    /**
     * Bundle key naming the fragment class to instantiate for a page; when absent getItem falls
     * back to the build-config page class.
     */
    public static final String FRAGMENT_CLASS = "fragment_class";

    public PagerAdapter(ContainerActivity activity, FixedViewPager pager){
        super(activity.getSupportFragmentManager());
        mActivity = activity;
        mPager = pager;
        mPager.setOffscreenPageLimit(OFF_SCREEN_PAGE_LIMIT);
        mFragmentCache = new FragmentCache();
    }

    @Override
    public int getCount() {
        return mPageStack.size();
    }

    @Override
    public Fragment getItem(int pos) {
        Fragment fragment;
        // With an empty stack a PaddingFragment is returned as a placeholder.
        if(mPageStack.size() == 0){
            fragment = new PaddingFragment();
        }else{
            Bundle arg = mPageStack.get(pos);
            // Only the root page with a menu id consults the cache; a cached fragment is returned
            // as is, skipping setWebViewUIHelper and the save below.
            if (pos == 0 && arg.containsKey("slide_menu")){
                String menu_id = arg.getString("slide_menu");
                fragment = mFragmentCache.getFragment(menu_id);
                if (fragment != null) {
                    return fragment;
                }
            }
            String fragmentClass;
            if(arg.containsKey(FRAGMENT_CLASS)){
                fragmentClass = arg.getString(FRAGMENT_CLASS);
            }else{
                fragmentClass = im.tower.android.util.BuildConfig.PAGEFRAGMENT_CLASS;
            }
            // The stack's own Bundle becomes the fragment's arguments, which is what lets
            // getItemPosition find this fragment in the stack later.
            fragment = Fragment.instantiate(mActivity, fragmentClass, arg);
            if(fragment instanceof IPageFragment){
                ((IPageFragment) fragment).setWebViewUIHelper(mActivity);
            }
            mFragmentCache.saveFragment(pos, fragment);
        }
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        Fragment fragement = (Fragment)object;
        Bundle args = fragement.getArguments();
        // A fragment whose Bundle instance is no longer stacked gets POSITION_NONE and is removed
        // by the pager; any other keeps its place. After restack clears the stack, every old page
        // is dropped this way.
        return -1 >= mPageStack.indexOf(args) ? POSITION_NONE : POSITION_UNCHANGED;
    }

    public boolean isSameSlideMenu(final Bundle args) {
        // True only when the root Bundle has a "slide_menu" equal to the one in args; an args
        // without that key never matches.
        return mPageStack.size() >= 1 && mPageStack.get(0).containsKey("slide_menu")
                && mPageStack.get(0).getString("slide_menu")
                .equals(args.getString("slide_menu"));
    }

    public void restack(final Bundle args) {
        if (args != null) {
            // Marks the new root as the bottom page before it enters the stack.
            args.putBoolean("is_bottom", true);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skips the rebuild when the stack already holds just its root for the same
                    // menu. For example, with stack [A(menu=x)] restack(B with menu x) changes
                    // nothing, while [A, C] is replaced by [B].
                    if (mPageStack.size() != 1 || !isSameSlideMenu(args)) {
                        mPageStack.clear();
                        mPageStack.push(args);
                        mFragmentCache.save(args);
                        notifyDataSetChanged();
                        // TOUCHMODE_FULLSCREEN is used whenever the stack is back to one page; push
                        // uses TOUCHMODE_NONE once pages sit above the root.
                        mActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                    }
                }
            });
        }
    }

    public void push(final Bundle args) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                H.hideKeyboard(mPager);
                // The current web page's active item is cleared before a new page covers it.
                if(isCurrentWebViewPage()){
                    IPageFragment page = (IPageFragment) getCurrentPage();
                    page.clearActiveItem();
                }
                // The stack is pushed and the adapter notified before setCurrentItem, so the pager
                // already counts the new page when it scrolls to it.
                mPageStack.push(args);
                notifyDataSetChanged();
                // With pages above the root, swipes go to the pager rather than opening the
                // sliding menu.
                mActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                mPager.setDisableScroll(H.needDisableMenu(args));
                // The target index comes from indexOf, which finds the first entry that is this
                // same Bundle instance.
                mPager.setCurrentItem(mPageStack.indexOf(args), true);
            } 
        });
    }

    public void pop() {
        // The decision uses the Bundle at the pager's current position: if H.needDisableMenu
        // returns true for it the activity finishes, otherwise the pager steps back with no
        // script.
        if(H.needDisableMenu(mPageStack.get(mPager.getCurrentItem()))){
            mActivity.finish();
        }else{
            pop(null);
        }
    }


    public void pop(final String jsAction){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the pager moves here; the page above stays in the stack until the scroll
                // goes idle and onPageScrollStateChanged trims it. At index 0 nothing happens.
                int index = mPager.getCurrentItem();
                if ( index > 0 ) {
                    H.hideKeyboard(mPager);
                    int newIndex = index-1;
                    mPager.setCurrentItem(newIndex, true);
                    Object page = getPage(newIndex);
                    // The script runs on the page below only when it is non-empty and that page is
                    // a web page; it is issued right after the scroll starts.
                    if( jsAction != null && jsAction.length() > 0
                            && isWebViewPage(newIndex) ){
                        ((IPageFragment) page).executJs(jsAction);
                    }
                }
            }
        });
    }

    public void popAndRefresh() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int index = mPager.getCurrentItem();
                if ( index > 0 ) {
                    H.hideKeyboard(mPager);
                    int newIndex = index-1;
                    mPager.setCurrentItem(newIndex, true);

                    Object obj = getPage(newIndex);

                    // Web pages restart their refresh and a page of exactly the MailsFragment
                    // class refreshes itself; other page types are only shown.
                    if(obj instanceof IPageFragment){
                        IPageFragment newPage = (IPageFragment)obj;
                        newPage.startRefresh();
                    }else if(obj.getClass().equals(MailsFragment.class)){ //如果是邮件
                        MailsFragment newPage = (MailsFragment)obj;
                        newPage.refresh();
                    }
                }
            }
        });
    }

    public void popAndReload(final Bundle arg) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int index = mPager.getCurrentItem();
                // A current index above 0 means the stack has at least two entries, so both pops
                // below have something to remove.
                if (index > 0) {
                    H.hideKeyboard(mPager);
                    // The top two entries are replaced by arg: [A, B, C] becomes [A, arg], and [A,
                    // B] becomes [arg], which then gets the full-screen touch mode below.
                    mPageStack.pop();
                    mPageStack.pop();
                    mPager.setDisableScroll(false);
                    mPageStack.push(arg);
                    notifyDataSetChanged();

                    if(1 == mPageStack.size()){
                        mActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                    }
                }
            }
        });
    }

    public void openStack(final ArrayList<Bundle> args) {
        if( args!=null && args.size()!=0){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Bundle bundle = args.get(0);
                    // The first Bundle becomes the bottom page, and its "slide_menu" value is
                    // passed to the menu's selectItem.
                    bundle.putBoolean("is_bottom", true);
                    mActivity.getSlideMenu().selectItem(bundle.getString("slide_menu"));

                    mPageStack.clear();
                    mPageStack.addAll(args);
                    notifyDataSetChanged();
                    int index = mPageStack.size()-1;
                    // Jumps without animation to the last Bundle given.
                    mPager.setCurrentItem(index, false);

                    // With a single page, the touch mode and scroll lock are left as they were.
                    if(index > 0){
                        mActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                        mPager.setDisableScroll(false);
                    }
                }
            });
        }
    }

    public Object getPage(int index) {
        // instantiateItem returns the fragment the adapter already holds for that position, or
        // builds one through getItem.
        return instantiateItem(mPager, index);
    }

    public Object getCurrentPage() {
        return getPage(mPager.getCurrentItem());
    }

    public boolean isWebViewPage(int index) {
        // The bounds check comes first, so an index past the top yields false instead of creating
        // a page.
        return mPageStack != null && index < mPageStack.size()
                && getPage(index) instanceof IPageFragment;
    }

    public boolean isCurrentWebViewPage(){
        return isWebViewPage(mPager.getCurrentItem());
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        switch (i) {
        case ViewPager.SCROLL_STATE_IDLE:
            //处理顺序很重要
            int currentIndex = mPager.getCurrentItem();
            // The stack should end at the page the pager settled on. For example, with 4 pages and
            // the pager idle at index 1, sizeShouldBe is 2 and pages 2 and 3 are popped.
            int sizeShouldBe = currentIndex + 1;
            if (mPageStack.size() > sizeShouldBe) {//向右滑动,直接把右边的页面删掉

                // Here the user moved back, so the page now in view is resumed, and reloaded if it
                // is a web page.
                Object current = getCurrentPage();
                if(current != null && current instanceof Fragment){
                    Fragment page = (Fragment)current;
                    page.onResume();
                }
                if (this.isCurrentWebViewPage()) {
                    IPageFragment mPage = (IPageFragment) getCurrentPage();
                    mPage.onReload();
                }

                while (mPageStack.size() > sizeShouldBe) {
                    mPageStack.pop();
                }
                // Notifying after the trim makes getItemPosition drop the removed fragments.
                notifyDataSetChanged();
                
                if(1 == mPageStack.size()){
                    mActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                }
            } else {
                //向左滑动,暂停上一个页面
                if ( currentIndex > 0 ) {
                    Object current = getPage(currentIndex-1);
                    if(current != null && current instanceof Fragment){
                        Fragment page = (Fragment)current;
                        page.onPause();
                    }
                }
            }

            // After any trim the top Bundle is the current page, so its "office" flag decides
            // whether swiping is locked.
            if ( mPageStack.peek().getBoolean("office", false) ) {
                mPager.setDisableScroll(true);
            } else {
                mPager.setDisableScroll(false);
            }
            break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While a swipe is in progress, the current web page is redrawn on each scroll callback.
        if(isCurrentWebViewPage()){
            Object current = this.getCurrentPage();
            if(current != null && current instanceof IPageFragment){
                IPageFragment mPage = (IPageFragment) current;
                mPage.forceWebViewRedraw(false);
            }
        }
    }

    @Override
    public void onPageSelected(int arg0) {
    }

    public String getStackInfo() {
        try {
            JSONObject info = new JSONObject();
            // Produces JSON shaped like {"menu": rootMenu, "stack": [{"url": path, "title":
            // title}, ...]}. An empty stack makes get(0) throw, which is caught and turned into a
            // null result.
            info.put("menu", mPageStack.get(0).getString("slide_menu"));
            JSONArray stack = new JSONArray();
            for (Bundle bundle : mPageStack) {
                JSONObject arg = new JSONObject();
                // The JSONObject put removes the key when the value is null, so a page with no
                // title is saved without "title"; onResume reads it back with optString.
                arg.put("url", bundle.getString("path"));
                arg.put("title", bundle.getString("title"));
                stack.put(arg);
            }
            info.put("stack",stack);
            return info.toString();
        } catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public void onPause() {
        // Saves the stack under "page_stack" for onResume to read back.
        H.getLocalStorageEditor().putString("page_stack", getStackInfo()).commit();
    }

    public void onResume() {
        int stackSize = mPageStack.size();
        int childCount = mPager.getChildCount();
        int current = mPager.getCurrentItem();
        // Counts the positions the pager keeps alive around current, clipped to the stack. With 5
        // pages and current 4 this gives min(4, 7) - max(0, 1) + 1 = 4; with 2 pages and current 1
        // it gives 1 - 0 + 1 = 2.
        int pagesKept = Math.min(stackSize - 1, current + OFF_SCREEN_PAGE_LIMIT)
                - Math.max(0, current - OFF_SCREEN_PAGE_LIMIT) + 1;
        String stackInfo = H.getLocalStorage().getString("page_stack", null);
        // The saved stack is removed before it is parsed, so it is used at most once whatever
        // happens next.
        H.getLocalStorageEditor().remove("page_stack").commit();
        try {
            // Restores only when the pager has children but their count differs from the pages it
            // keeps for the stack (the current one and up to OFF_SCREEN_PAGE_LIMIT on each side),
            // i.e. the stack and the pager fell out of step.
            if (stackInfo != null && childCount !=0
                    && childCount != pagesKept) {
                JSONObject info = new JSONObject(stackInfo);
                JSONArray stacks = info.getJSONArray("stack");
                ArrayList<Bundle> bundles = new ArrayList<Bundle>();
                // Rebuilt Bundles carry only "slide_menu" (root only), "path" and "title"; other
                // keys such as FRAGMENT_CLASS or "office" are not restored.
                for (int i = 0; i < stacks.length(); i++) {
                    JSONObject stack = stacks.getJSONObject(i);
                    Bundle bundle = new Bundle();
                    if (i == 0) {
                        bundle.putString("slide_menu", info.getString("menu"));
                    }
                    bundle.putString("path", stack.getString("url"));
                    bundle.putString("title", stack.optString("title", null));
                    bundles.add(bundle);
                }

                openStack(bundles);
            }
        } catch (JSONException e) {
            // On unparsable data the container activity is started again with flags that clear the
            // existing task.
            e.printStackTrace();
            Intent intent = new Intent(mActivity, ContainerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mActivity.startActivity(intent);
        }
    }

    public void onDestroy() {
        if(mFragmentCache != null){
            mFragmentCache.destroy();
        }
    }
}
