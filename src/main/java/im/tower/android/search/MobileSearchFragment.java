/*
 * Shows a server-rendered search page in a TowerWebView under a fake action bar titled from the
 * "title" argument. onCreateView turns the "path" argument into the base URL and wires the text
 * field, clear button and web view callback. Each editor action reloads the page with the typed
 * keyword. The progress bar shows from each load until the web view reports onPageFinished.
 */
package im.tower.android.search;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.tower.android.FakeActionBarFragment;
import im.tower.android.H;
import im.tower.android.R;
import im.tower.android.view.TowerWebView;

public class MobileSearchFragment extends Fragment implements
		TextView.OnEditorActionListener, TextWatcher, TowerWebView.CallBack {

	private EditText mEditText;
	private ImageButton mClearButton;
	private ProgressBar mProgressBar;
	private TowerWebView mTowerWebView;
	private String search_url;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		search_url = getArguments().getString("path");
		// Only a path with the placeholder gets the host prefixed. Example:
		// "/teams/{team_id}/search" with team guid "abc" becomes host + "/teams/abc/search". A
		// path without it is used exactly as given.
		if (search_url.contains("{team_id}")) {
			search_url = H.getHost()
					+ search_url.replace("{team_id}", H.getCurrentTeam()
							.getGuid());
		}

		ViewGroup layout = (ViewGroup) inflater.inflate(
				R.layout.mobile_search_fragment, container, false);

		FakeActionBarFragment fab = new FakeActionBarFragment();
		Bundle args = new Bundle();
		args.putString("title", getArguments().getString("title"));
		fab.setArguments(args);
		getChildFragmentManager().beginTransaction()
				.replace(R.id.fake_action_bar_frame, fab).commit();

		mProgressBar = (ProgressBar) layout.findViewById(R.id.progressBar1);

		mEditText = (EditText) layout.findViewById(R.id.editText1);
		mEditText.setOnEditorActionListener(this);
		mEditText.addTextChangedListener(this);

		mClearButton = (ImageButton) layout.findViewById(R.id.imageButton1);
		mClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Emptying the text fires afterTextChanged, which hides this button again.
				mEditText.setText("");
				mEditText.requestFocus();
				H.showKeyboard(mEditText);
			}
		});

		mTowerWebView = (TowerWebView) layout.findViewById(R.id.webview);
		mTowerWebView.setCallBack(this);

		return layout;
	}

	private void processSearch(final String keyword) {
		H.hideKeyboard(mEditText);

		mProgressBar.setVisibility(View.VISIBLE);
		// Uri.encode percent-escapes the keyword, so "a b" is sent as "?keyword=a%20b". The
		// keyword is appended to the base URL built in onCreateView.
		mTowerWebView.loadUrl(search_url + "?keyword=" + Uri.encode(keyword));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (s.length() > 0) {
			mClearButton.setVisibility(View.VISIBLE);
		} else {
			mClearButton.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		String keyword = v.getText().toString();
		processSearch(keyword);
		return true;
	}

	@Override
	public void loginComplete(String data) {
	}

	@Override
	public void onPageFinished() {
		// Ends the loading indicator that processSearch turned on.
		mProgressBar.setVisibility(View.GONE);
	}

	@Override
	public void selectTeam(String data) {
	}

}
