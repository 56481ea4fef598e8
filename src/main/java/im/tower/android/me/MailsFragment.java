/*
 * Lists the inbox mails with endless scrolling. Constructing MailsAdapter sends the first-page
 * request; if that page has mails, its success handler installs this fragment as the list's scroll
 * listener. onScroll calls loadMoreResults when fewer than five rows remain below the visible
 * ones. loadMoreResults detaches the listener, sends the last mail's guid as till_guid, appends
 * the returned mails and reattaches the listener. Tapping a row pushes MailDetailFragment with
 * that mail's guid.
 */
package im.tower.android.me;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import im.tower.android.ApiClient;
import im.tower.android.FakeActionBarFragment;
import im.tower.android.H;
import im.tower.android.R;
import im.tower.android.SlideMenu;
import im.tower.android.activities.ContainerActivity;
import im.tower.android.api.MailApi;
import im.tower.android.models.Mail;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailsFragment extends Fragment implements AbsListView.OnScrollListener {
    private ContainerActivity mActivity;
    private ListView mListView;
    /**
     * Null until the first page succeeds. loadMoreResults reads its last element, which is safe
     * because the scroll listener is attached only when the first page was non-empty.
     */
    private ArrayList<Mail> mMails;
    private MailsAdapter mAdapter;
    private View mEmptyNode;
    private ProgressBar mProgressBar;
    private View mLoadingFooter;
    /** Set when a page request fails; the next scroll by the user clears it and may load again. */
    private boolean mPageFailed;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (ContainerActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.me_mails_fragment, container, false);
        mAdapter = new MailsAdapter();
        mListView = (ListView) layout.findViewById(R.id.listView1);
        // The footer is added before setAdapter and starts hidden; loadMoreResults shows it while
        // a page is loading.
        mLoadingFooter = inflater.inflate(R.layout.loading_footer, null, false);
        mListView.addFooterView(mLoadingFooter);
        mLoadingFooter.setVisibility(View.GONE);
        mListView.setFooterDividersEnabled(false);
        mListView.setAdapter(mAdapter);
        mEmptyNode = layout.findViewById(android.R.id.empty);
        mProgressBar = (ProgressBar) layout.findViewById(R.id.progressBar1);
        // The title bar is a child fragment placed in fake_action_bar_frame, and it gets its title
        // through the "title_res" argument.
        FakeActionBarFragment fab = new FakeActionBarFragment();
        Bundle args = new Bundle();
        args.putInt("title_res", R.string.title_fragment_me_mails);
        fab.setArguments(args);
        getChildFragmentManager().beginTransaction().replace(R.id.fake_action_bar_frame, fab).commit();
        return layout;
    }

    public void refresh() {
        // ITEM_MAIL is passed to the activity's main navigation, which reloads this screen.
        mActivity.onMainNavItemSelected(SlideMenu.ITEM_MAIL);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount includes the footer row. For example, 20 items with 12 first and 5
        // visible leaves 3 below, which is under 5, so another page loads.
        if (!mPageFailed && (totalItemCount - firstVisibleItem - visibleItemCount) < 5) {
            loadMoreResults();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any scroll-state change clears the failure flag, so the user's next scroll gesture can
        // retry a failed page.
        mPageFailed = false;
    }

    public void loadMoreResults() {
        // Removing the listener stops repeated onScroll calls from firing overlapping requests. It
        // is restored when a page adds mails, and after a failed page for the user's next scroll.
        mListView.setOnScrollListener(null);
        mLoadingFooter.setVisibility(View.VISIBLE);
        mListView.setFooterDividersEnabled(true);
        RequestParams params = new RequestParams();
        // The only paging parameter is the guid of the last mail loaded so far.
        params.add("till_guid", mMails.get(mMails.size()-1).getGuid());
        ApiClient.getInstance().get(mActivity, "members/" + H.getCurrentTeam().getMemberGuid() + "/inbox_mails", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jsonAry) {
                ArrayList<Mail> newMails = new ArrayList<>();
                try {
                    for (int i = 0; i < jsonAry.length(); i++) {
                        JSONObject jsonObj = jsonAry.getJSONObject(i);
                        newMails.add(MailApi.DecodefromJson(jsonObj));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An empty page leaves the listener removed, so this list requests no further
                // pages.
                if (newMails.isEmpty()) {
                    mListView.setOnScrollListener(null);
                } else {
                    mMails.addAll(newMails);
                    mAdapter.notifyDataSetChanged();
                    // AbsListView.setOnScrollListener calls onScroll right away, so if the end is
                    // still close, the next page is requested at once.
                    mListView.setOnScrollListener(MailsFragment.this);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                H.l(statusCode, responseString);
                if (statusCode == 407 || statusCode == 401){
                    mActivity.TwoFactorAuth(MailsFragment.this);
                }
                // The flag is set before the listener is reattached, so the immediate onScroll
                // that reattaching causes does not retry the request straight away.
                mPageFailed = true;
                mListView.setOnScrollListener(MailsFragment.this);
            }

            @Override
            public void onFinish() {
                mLoadingFooter.setVisibility(View.GONE);
                mListView.setFooterDividersEnabled(false);
            }
        });
    }

    /**
     * Creating this adapter starts the network request itself; the list fills in when the request
     * succeeds.
     */
    private class MailsAdapter extends ArrayAdapter<Mail> {
        public MailsAdapter() {
            super(getActivity(), R.layout.me_mails_li);
            ApiClient.getInstance().get(mActivity, "members/" + H.getCurrentTeam().getMemberGuid() + "/inbox_mails", null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray jsonAry) {
                    mMails = new ArrayList<>();
                    try {
                        for (int i = 0; i < jsonAry.length(); i++) {
                            JSONObject jsonObj = jsonAry.getJSONObject(i);
                            mMails.add(MailApi.DecodefromJson(jsonObj));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // An empty first page shows the empty view and never attaches the scroll
                    // listener.
                    if (mMails.isEmpty()) {
                        mEmptyNode.setVisibility(View.VISIBLE);
                    } else {
                        notifyDataSetChanged();
                        mListView.setOnScrollListener(MailsFragment.this);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                    H.l(statusCode, responseString);
                    if (statusCode == 407 || statusCode == 401){
                        mActivity.TwoFactorAuth(MailsFragment.this);
                    }
                }

                @Override
                public void onFinish() {
                    // The progress bar is hidden after success or failure alike.
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public int getCount() {
            return mMails == null ? 0 : mMails.size();
        }

        @Override
        public Mail getItem(int index) {
            return mMails.get(index);
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            // convertView is ignored, so each visible row is inflated again.
            View v = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.me_mails_li, parent, false);

            Mail mail = getItem(index);
            final String guid = mail.getGuid();
            v.setTag(guid);

            TextView subjectV = (TextView) v.findViewById(R.id.textView1);
            String tpl = "<strong>%s</strong> - <strong>%s</strong>";
            // The subject and sender are inserted unescaped into the HTML template and shown in
            // bold.
            String html = String.format(tpl, mail.getSubject(), mail.getFrom());
            subjectV.setText(Html.fromHtml(html));

            TextView contentV = (TextView) v.findViewById(R.id.textView2);
            contentV.setText(Html.fromHtml(mail.getContent()));

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("fragment_class", MailDetailFragment.class.getName());
                    // "guid" is the argument MailDetailFragment reads to fetch this mail.
                    args.putString("guid", guid);
                    mActivity.push(args);
                }
            });

            return v;
        }
    }
}
