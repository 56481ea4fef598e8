/*
 * Shows one inbox mail with its attachments and offers two actions, delete and move, from a
 * drop-down menu in the title bar. onCreateView requests the mail named by the "guid" argument.
 * The success callback fills mMail and mAttachments, and MailAdapter reads those fields to draw
 * row 0 as the mail and any later rows as attachments. FakeMenuAdapter both lists the two actions
 * and handles taps on them. Delete asks for confirmation and then sends a DELETE request, while
 * move opens a project picker; onMoveToProjectSelected performs the move once it is given a
 * project guid.
 */
package im.tower.android.me;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import im.tower.android.ApiClient;
import im.tower.android.CustomToast;
import im.tower.android.H;
import im.tower.android.R;
import im.tower.android.activities.ContainerActivity;
import im.tower.android.api.AttachmentApi;
import im.tower.android.api.MailApi;
import im.tower.android.models.Attachment;
import im.tower.android.models.Mail;
import im.tower.android.select.SelectProjectActivity;

import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailDetailFragment extends Fragment {

    /**
     * Set in onAttach by a cast, so a host activity that is not a ContainerActivity fails there;
     * it is used for navigation, toasts and auth callbacks.
     */
    private ContainerActivity mActivity;
    private ViewGroup mLayout;
    private MailAdapter mAdapter;
    /**
     * Wraps the decoded Mail under the key "mail". It is null until the load succeeds, and the
     * adapter's getCount and the menu actions test for that.
     */
    private Bundle mMail;
    /**
     * Stays null when the response has no "attfiles" or it is JSON null; getCount counts null as
     * zero attachments.
     */
    private ArrayList<Bundle> mAttachments;
    /**
     * A second ListView used as a drop-down menu. It is shown and hidden together with
     * mFakeMenuMask, and a tap on the mask closes it.
     */
    private ListView mFakeMenu;
    private View mFakeMenuMask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (ContainerActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = (ViewGroup) inflater.inflate(R.layout.me_mail_detail_fragment, container, false);
        mAdapter = new MailAdapter();
        ListView listView = (ListView) mLayout.findViewById(R.id.listView1);
        listView.setAdapter(mAdapter);
        // The caller must put the mail's "guid" in the arguments; the delete confirmation reads it
        // again later.
        String guid = getArguments().getString("guid");
        String apiPath = "/members/" + H.getCurrentTeam().getMemberGuid() + "/inbox_mails/" + guid;
        ApiClient.getInstance().get(apiPath, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) {
                try {
                    // Each decoded object is wrapped in a Bundle, so MailAdapter.getItem can
                    // return one type for both the mail row and the attachment rows.
                    Mail mail = MailApi.DecodefromJson(jsonObj);
                    mMail = new Bundle();
                    mMail.putParcelable("mail", mail);
                    // isNull is true both for a missing key and for JSON null, and in either case
                    // mAttachments is left untouched.
                    if (!jsonObj.isNull("attfiles")){
                        JSONArray jsonAry = jsonObj.getJSONArray("attfiles");
                        mAttachments = new ArrayList<Bundle>();
                        for (int i = 0; i < jsonAry.length(); i++) {
                            JSONObject json = jsonAry.getJSONObject(i);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("attachment", AttachmentApi.DecodefromJson(json));
                            mAttachments.add(bundle);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Moves getCount from 0 to 1 + number of attachments, which makes the list draw
                // the mail.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                H.l(statusCode, responseString);
                // Status 401 or 407 hands this fragment to the activity's TwoFactorAuth; other
                // failures are only logged.
                if (statusCode == 407 || statusCode == 401){
                    mActivity.TwoFactorAuth(MailDetailFragment.this);
                }
            }
        });

        ImageButton leftButton = (ImageButton) mLayout.findViewById(R.id.titlebar_btn_left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.pop();
            }
        });

        // Runs after the request is started but before it completes. The menu is usable while
        // mMail is still null, which is why delete(), move() and onMoveToProjectSelected check it.
        setupFakeMenu();
        return mLayout;
    }

    /**
     * Finds the menu views and wires the "more" button, the mask and the menu list.
     * Activity.runOnUiThread runs the Runnable at once when it is called from the main thread, as
     * it is from onCreateView.
     */
    private void setupFakeMenu() {
        final FakeMenuAdapter adapter = new FakeMenuAdapter();
        final ImageButton ib = (ImageButton) mLayout.findViewById(R.id.titlebar_btn_more);
        mFakeMenuMask = mLayout.findViewById(R.id.fakeMenuMask);
        mFakeMenu = (ListView) mLayout.findViewById(R.id.listView2);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ib.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleFakeMenu();
                    }
                });
                mFakeMenuMask.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideFakeMenu();
                    }
                });
                mFakeMenu.setAdapter(adapter);
                mFakeMenu.setOnItemClickListener(adapter);
            }
        });
    }

    /**
     * The null check skips the toggle if setupFakeMenu has not yet found the list.
     */
    private void toggleFakeMenu() {
        if (mFakeMenu != null) {
            if (mFakeMenu.getVisibility() == View.VISIBLE) {
                hideFakeMenu();
            } else {
                showFakeMenu();
            }
        }
    }

    private void showFakeMenu() {
        // The visibility guard turns a repeated show into a no-op; the mask always changes
        // together with the menu.
        if (mFakeMenu != null && mFakeMenu.getVisibility() != View.VISIBLE) {
            mFakeMenu.setVisibility(View.VISIBLE);
            mFakeMenuMask.setVisibility(View.VISIBLE);
        }
    }

    private void hideFakeMenu() {
        if (mFakeMenu != null && View.GONE != mFakeMenu.getVisibility()) {
            mFakeMenu.setVisibility(View.GONE);
            mFakeMenuMask.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until the mail has loaded. On success it switches the slide menu to Projects
     * and pushes the project page. For example, projectGuid "abc" gives the context string {
     * project: { guid: "abc" } }.
     */
    public void onMoveToProjectSelected(final String projectGuid, final String projectName) {
        if (mMail != null) {
            CustomToast.showDoing(mActivity, getString(R.string.moving));
            Mail mail = mMail.getParcelable("mail");
            // Unlike the fetch and delete paths, this one has no member prefix and uses the guid
            // stored in the Mail itself.
            String action = "/inbox_mails/" + mail.getGuid() + "/move/" + projectGuid;
            ApiClient.getInstance().put(action, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) {
                    CustomToast.hideAll(mActivity);
                    mActivity.getSlideMenu().selectItemProjects();

                    Bundle args = new Bundle();
                    args.putString("path", "/mobile_app/projects/show/");
                    args.putString("title", projectName);
                    args.putString("context", "{ project: { guid: \"" + projectGuid + "\" } }");
                    mActivity.push(args);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                    // The failure toast replaces the "moving" toast shown before the request.
                    CustomToast.showFailure(mActivity, getString(R.string.move_failed));
                    H.l(responseString, "performLogin", error);
                }
            });
        }
    }

    /**
     * ArrayAdapter's own item storage stays empty. getCount, getItem and getView read the
     * fragment's fields instead, so notifyDataSetChanged must be called after those fields change.
     */
    private class MailAdapter extends ArrayAdapter<Bundle> {
        public MailAdapter() {
            super(getActivity(), R.layout.me_mail_detail_li);
        }

        @Override
        public int getCount() {
            // The mail row, then one row per attachment (getItem and getView map them at index - 1).
            return (mMail == null) ? 0 : 1 + (mAttachments == null ? 0 : mAttachments.size());
        }

        @Override
        public Bundle getItem(int index) {
            Bundle bundle;
            if (index == 0) {
                bundle = mMail;
            } else {
                // Attachment rows are offset by one. For example, index 2 returns
                // mAttachments.get(1).
                bundle = mAttachments.get(index - 1);
            }
            return bundle;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            // convertView is ignored, so every call inflates a new row from one of two layouts.
            View v;
            if (index == 0) {
                v = getMailDetailView(parent);
            } else {
                v = getAttachmentView(index, parent);
            }
            return v;
        }

        private View getMailDetailView(ViewGroup parent) {
            ViewGroup layout = (ViewGroup) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.me_mail_detail_li, parent, false);
            // subject
            TextView subjectV = (TextView) layout.findViewById(R.id.textView1);
            // This is reached only when getCount is at least 1, which requires mMail to be
            // non-null.
            Mail mail = mMail.getParcelable("mail");
            String subject = mail.getSubject();
            subjectV.setText(subject);
            // meta
            TextView metaV = (TextView) layout.findViewById(R.id.textView2);
            String from = "from: " + mail.getFrom();
            metaV.setText(from);
            // content
            TextView contentV = (TextView) layout.findViewById(R.id.textView3);
            String content = mail.getContent();
            // The mail body is treated as HTML and shown as styled text.
            contentV.setText(Html.fromHtml(content));

            return layout;
        }

        private View getAttachmentView(int index, ViewGroup parent) {
            ViewGroup layout = (ViewGroup) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.me_mail_attachment_li, parent, false);
            Bundle attachment = mAttachments.get(index - 1);
            TextView nameV = (TextView) layout.findViewById(R.id.textView1);
            Attachment mAttachment = attachment.getParcelable("attachment");
            nameV.setText(mAttachment.getName());
            ImageView imageView = (ImageView) layout.findViewById(R.id.imageView1);
            // The thumbnail URL is handed to the image loader, which fills imageView in the
            // background using the shared display options.
            String src = mAttachment.getThumb();
            DisplayImageOptions displayImageOptions = H.getImageOptionsBuilder().build();
            ImageLoader.getInstance().displayImage(src, imageView, displayImageOptions);
            return layout;
        }
    }

    /**
     * One object serves as the menu's adapter, its item-click listener and the positive-button
     * listener of the delete confirmation dialog.
     */
    private class FakeMenuAdapter extends ArrayAdapter<String> implements AdapterView.OnItemClickListener,
            DialogInterface.OnClickListener {
        /**
         * These are internal tags for the two menu entries; getItem turns them into localized
         * labels for display.
         */
        private static final String RES_DELETABLE = "res_deletable";
        private static final String RES_MOVEABLE = "res_moveable";
        private ArrayList<String> mItems;

        public FakeMenuAdapter() {
            super(mActivity, android.R.layout.simple_list_item_1);
            mItems = new ArrayList<String>();
            mItems.add(RES_DELETABLE);
            mItems.add(RES_MOVEABLE);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public String getItem(int index) {
            String res;
            // Any tag other than RES_DELETABLE is shown, and handled in onItemClick, as the move
            // entry.
            if (mItems.get(index).equals(RES_DELETABLE)) {
                res = getString(R.string.delete);
            } else {
                res = getString(R.string.move);
            }
            return res;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mItems.get(position).equals(RES_DELETABLE)) {
                delete();
            } else {
                move();
            }
            // The menu closes after every item tap, including when the action returns early
            // because the mail is not loaded.
            hideFakeMenu();
        }

        /**
         * Opens a yes/no dialog only after the mail has loaded. "Yes" calls back into this
         * adapter's onClick, and "no" has no listener, so it only dismisses the dialog.
         */
        private void delete() {
            if (mMail != null) {
                String confirmStr = getString(R.string.confirm_deleting);
                new AlertDialog.Builder(mActivity)
                        .setMessage(confirmStr)
                        .setPositiveButton(android.R.string.yes, this)
                        .setNegativeButton(android.R.string.no, null).show();
            }
        }

        /**
         * This listener is registered only on the positive button, so `which` is not checked. The
         * path is built from the fragment's argument guid, not from mMail.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String guid = getArguments().getString("guid");
            String apiPath = "/members/" + H.getCurrentTeam().getMemberGuid() + "/inbox_mails/" + guid;
            ApiClient.getInstance().delete(apiPath, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Toast.makeText(getContext(), R.string.deleted_successfully, Toast.LENGTH_SHORT).show();
                    // After a successful delete, the fragment leaves the screen through the
                    // activity's popAndRefresh.
                    mActivity.popAndRefresh();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                    int resId;
                    // The exact class is compared, so a subclass of either exception type falls
                    // through to the generic client error message.
                    if (HttpResponseException.class == error.getClass()) {
                        resId = R.string.error_500;
                    } else if (UnknownHostException.class == error.getClass()) {
                        resId = R.string.error_connection;
                    } else {
                        resId = R.string.error_client;
                    }
                    Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
                    H.l(responseString, "performLogin", error);
                }
            });
        }

        /**
         * TargetApi covers the API 16 call; the SDK_INT check decides at run time whether the
         * custom animation is used.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        private void move() {
            // Like delete(), nothing happens until the mail has loaded.
            if (mMail == null) {
                return;
            }
            Intent intent = new Intent(mActivity, SelectProjectActivity.class);
            // Passes the loaded mail under the "project" key.
            intent.putExtra("project", (Parcelable) mMail.getParcelable("mail"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityOptions opts = ActivityOptions.makeCustomAnimation(mActivity, R.anim.slide_up, R.anim.static_300);
                // The request is started on the activity rather than the fragment, so the result
                // arrives in the activity's onActivityResult.
                mActivity.startActivityForResult(intent, 6, opts.toBundle());
            } else {
                mActivity.startActivityForResult(intent, 6);
            }
        }
    }
}
