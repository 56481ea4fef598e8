/*
 * Fragment that shows only the padding_fragment layout; its view is inflated without attaching to
 * the container, leaving that to the fragment manager.
 */
package im.tower.android.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import im.tower.android.R;

public class PaddingFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.padding_fragment, container, false);
    }
}
