/*
 * Keeps one current fragment outside a small LRU cache of up to five others, each keyed by its
 * "slide_menu" argument. saveFragment sets the current one, and save parks it in the cache when a
 * different slide_menu arrives. getFragment either returns the current one or promotes a cached
 * one to current.
 */
package im.tower.android.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;

public class FragmentCache {
    private static final String TAG = "FragmentCache";
    private Fragment mFragment;
    private static final int DEFAULT_CACHE_SIZE = 5;
    private LruCache<String,Fragment> mFragmentCache = new LruCache<String,Fragment>(DEFAULT_CACHE_SIZE);

    private Fragment get(String id) {
        Fragment fragment = mFragmentCache.get(id);
        return fragment;
    }

    public Fragment getFragment(String id) {
        if ( mFragment != null ) {
            // While a current fragment is held, the cache is not consulted, so a non-matching id
            // returns null even if that id is cached.
            String _id = mFragment.getArguments().getString("slide_menu");
            if ( _id != null &&
                    _id.equals(id) )
                return mFragment;
        } else {
            Fragment f = get(id);
            if ( f != null ) {
                // Removing it here keeps each fragment in at most one place, either current or
                // cached.
                mFragmentCache.remove(id);
                mFragment = f;
                return mFragment;
            }
        }

        return null;
    }
    public void save(Bundle bundle) {
        String _new = bundle.getString("slide_menu");
        if ( mFragment != null ) {
            String _old = mFragment.getArguments().getString("slide_menu");
            if ( _old != null && ! _old.equals(_new) ) {
                put(_old, mFragment);
                mFragment = null;
            }
        }
    }

    private void put(String id, Fragment fragment) {
        mFragmentCache.put(id, fragment);
    }

    public void saveFragment(int position, Fragment fragment) {
        if ( position == 0 ) {
            mFragment = fragment;
        }
    }

    public void destroy() {
        mFragmentCache.evictAll();
        mFragment = null;
    }
}
