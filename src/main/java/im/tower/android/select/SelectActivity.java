/*
 * Shows the options from the JSON extra in a list whose tap behavior follows the choice_mode
 * extra, then returns the options with their checked state. The list can also have a select-all
 * header row, pinned letter sections and a search bar. onCreate runs setupList before
 * setupButtons. setupList parses the JSON, decides enableSearchBar and enablePinnerHeader, wraps
 * an OptionsAdapter in a PinnerHeaderAdapter and checks preselected rows; setupSearchBar later
 * reads enableSearchBar. header_count is shared by every method that maps adapter rows to list
 * positions. Options stay as JSONObjects in mOptionInfs, and their OptionsItem wrappers are built
 * lazily and cached in Caches by option index.
 */
package im.tower.android.select;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import im.tower.android.R;
import im.tower.android.util.HanziToPinyin;
import im.tower.android.util.LOG;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * Activity for selecting one or more items in a list. The result code will be
 * Activity.RESULT_OK or Activity.RESULT_CANCELED.
 * 
 * Pass in a JSON object as a string in an extra named "extra_json_string". It may hold
 * the dialog title under "title" and holds the list of options under "options"; each
 * option is a JSON object with a "label" and optionally a "selected" flag.
 * 
 * If the activity returns RESULT_OK, the options array is returned as a string in the
 * extra "extra_json_string", with "selected" of each option set to its checked state.
 * 
 * Pass in an int extra named "choice_mode" to specify the behavior of a tap action in the list.
 * The value can be one of: CHOICE_MODE_NONE, CHOICE_MODE_SINGLE, or CHOICE_MODE_MULTIPLE.
 *
 */
public class SelectActivity extends ListActivity implements OnClickListener {

	public static final String ARG_OPTIONS = "options";
	public static final String ARG_TITLE = "title";
	public static final String ARG_CHOICE_MODE = "choice_mode";
	public static final String ARG_SELECTED = "selected";
	public static final String ARG_NAME = "label";
	public static final String ARG_GUID = "guid";
	private static final String TAG = "SelectActivity";
	/**
	 * There must be more options than this before the select-all header, pinned headers or search
	 * bar appear.
	 */
	private static final int MIN_CHILDS_COUNT = 1;

	protected LayoutInflater mLayoutInflater;
	protected EditText mEditText;
	protected JSONArray mOptionInfs;
	protected ImageButton mClearButton;
	/**
	 * Set to 1 when the select-all header view was added, else 0. It is added to an adapter row
	 * index to get its ListView position, since list positions count header views.
	 */
	protected int header_count = 0;
	/**
	 * OptionsItem wrappers keyed by option index, filled lazily by OptionsAdapter.getItem.
	 */
	protected SparseArray<OptionsItem> Caches;
	protected PinnerHeaderAdapter<OptionsItem> mAdapter;
	protected boolean enablePinnerHeader = false;
	protected boolean enableSearchBar = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(R.layout.select_activity);
		Caches = new SparseArray<OptionsItem>();
		// setupList must run first: it sets enableSearchBar, which setupSearchBar reads when
		// setupButtons calls it.
		setupList();
		setupButtons();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private int setupListHeader(Intent intent, int adapterCount) {
		int header_count = 0;
		// The choice mode extra defaults to single choice, so the header appears only when
		// multiple choice is asked for and there are at least two options.
		if (intent.getIntExtra(ARG_CHOICE_MODE, ListView.CHOICE_MODE_SINGLE) == ListView.CHOICE_MODE_MULTIPLE
				&& adapterCount > MIN_CHILDS_COUNT) {
			View rootView = mLayoutInflater.inflate(R.layout.select_listview_header,
					getListView(), false);
			Button mButton = (Button) rootView.findViewById(R.id.btn_select_all);
			mButton.setOnClickListener(this);
			// Added as not selectable, so the header row itself is never checked as a list item.
			getListView().addHeaderView(rootView, null, false);
			header_count = 1;
		}
		return header_count;
	}

	protected void setupList() {
		Intent intent = getIntent();
		String json_string = intent.getStringExtra("extra_json_string");
		try {
			// Malformed JSON throws JSONException, which is handled at the end by finishing.
			JSONObject config = new JSONObject(json_string);
			String title = getString(R.string.select_activity_chooser);
			if (!config.isNull(ARG_TITLE)) {
				title = config.getString(ARG_TITLE);
			}
			TextView mTitle = (TextView) findViewById(R.id.title);
			mTitle.setText(title);
			mTitle.setOnClickListener(this);

			// Grab options.
			mOptionInfs = config.getJSONArray(ARG_OPTIONS);
			// An empty options array makes this throw, which also ends in finish. The first option
			// alone decides the search-bar and pinned-header switches below.
			JSONObject first = mOptionInfs.getJSONObject(0);
			ListView list = getListView();

			OptionsAdapter mOptionsAdapter = new OptionsAdapter(this);
			int adapterCount = mOptionsAdapter.getCount();
			header_count = setupListHeader(intent, adapterCount);
			// Options that carry a value field, or a list of at most one option, get no search
			// bar.
			if (first.has("value") || adapterCount <= MIN_CHILDS_COUNT) {
				enableSearchBar = false;
			}
			LOG.d(TAG, "enableSearchBar:" + enableSearchBar);
			if (first.has("nickname") && adapterCount > MIN_CHILDS_COUNT) {
				enablePinnerHeader = true;
			}
			LOG.d(TAG, "enablePinnerHeader:" + enablePinnerHeader);
			// Created only after enablePinnerHeader is decided, since the constructor builds its
			// section rows once.
			mAdapter = new PinnerHeaderAdapter<OptionsItem>(this,
					mOptionsAdapter, enablePinnerHeader);
			setListAdapter(mAdapter);

			list.setChoiceMode(intent.getIntExtra(ARG_CHOICE_MODE, ListView.CHOICE_MODE_SINGLE));

			int count = mAdapter.getCount();
			// i walks adapter rows, section rows included, and item.position gives the option
			// index. Example: with one header view, a preselected option at row 2 is checked at
			// list position 3.
			for (int i = 0; i < count; i++) {
				PinnerHeaderAdapterItem item = mAdapter.getItem(i);
				if (PinnerHeaderAdapter.TYPE_ITEM == item.type) {
					JSONObject json = mOptionInfs.getJSONObject(item.position);
					if (json.has(ARG_SELECTED)
							&& json.getBoolean(ARG_SELECTED)) {
						list.setItemChecked(header_count + i, true);
					}
				}
			}
			// Fast scroll stays visible only when letter sections exist; otherwise it is turned
			// off.
			if (enablePinnerHeader) {
				list.setFastScrollAlwaysVisible(true);
			}else{
				list.setFastScrollEnabled(false);
			}
		} catch (JSONException e) {
			// No result is set on this path, so the caller receives the default RESULT_CANCELED.
			Log.e("-w-", "JSONException in SelectActivity#onCreate()", e);
			finish();
		}
	}

	protected void setupButtons() {
		Button btnCancel = (Button) findViewById(R.id.titlebar_btn_cancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		Button btnDone = (Button) findViewById(R.id.titlebar_btn_done);
		btnDone.setOnClickListener(getDoneButtonOnClickListener());
		setupSearchBar();
	}

	protected void setupSearchBar() {
		// When the bar is hidden, mEditText and mClearButton stay null and the clear button gets
		// no click listener.
		if (!enableSearchBar) {
			findViewById(R.id.searchbar_layout).setVisibility(View.GONE);

		} else {
			mEditText = (EditText) findViewById(R.id.editText1);
			mClearButton = (ImageButton) findViewById(R.id.imageButton1);
			mEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Each edit runs the search again from the top. Clearing the text hides the
					// clear button and scrolls back to the first row.
					if (s.length() > 0) {
						mClearButton.setVisibility(View.VISIBLE);
						processSearch(s.toString());
					} else {
						mClearButton.setVisibility(View.GONE);
						getListView().setSelection(0);
					}
				}
			});
			mClearButton.setOnClickListener(this);
		}
	}

	protected View.OnClickListener getDoneButtonOnClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checked positions include the header offset, so each adapter index i is shifted
				// before lookup. The no-choice mode has no checked positions (null): none is checked.
				SparseBooleanArray mCheckedBooleanArray = getListView().getCheckedItemPositions();
				for (int i = 0; i < mAdapter.getCount(); i++) {
					PinnerHeaderAdapterItem item = mAdapter.getItem(i);
					if (PinnerHeaderAdapter.TYPE_ITEM == item.type) {
						JSONObject json;
						try {
							json = mOptionInfs.getJSONObject(item.position);
							json.put(ARG_SELECTED,
									mCheckedBooleanArray != null && mCheckedBooleanArray.get(i + header_count));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// The updated options array, with all other fields kept, goes back under the same
				// extra name it came in.
				Intent data = new Intent();
				data.putExtra("extra_json_string", mOptionInfs.toString());
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		};

	}

	@Override
	public void finish() {
		super.finish();
		// Runs on every finish path and plays the slide-down exit animation with no enter
		// animation.
		overridePendingTransition(0, R.anim.slide_down);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title: {
			ListView list = getListView();
			if (list != null) {
				list.setSelection(0);
			}
			break;
		}
		case R.id.imageButton1:
			// Setting empty text fires afterTextChanged, which hides this button and scrolls to
			// the top.
			mEditText.setText("");
			break;
		case R.id.btn_select_all:
			ListView list = getListView();
			// The list's own adapter counts header views too, so both loops start at header_count.
			ListAdapter adapter = list.getAdapter();
			int count = adapter.getCount();
			boolean select_all = true;
			// Stops at the first unchecked position. select_all stays true only if every position
			// from header_count onward is checked.
			for (int i = header_count; i < count; i++) {
				boolean checkedItem = list.isItemChecked(i);
				select_all &= checkedItem;
				if (!select_all) {
					break;
				}
			}
			// Toggles: if all were checked, all become unchecked; otherwise all become checked.
			for (int i = header_count; i < count; i++) {
				list.setItemChecked(i, !select_all);
			}
			break;
		}
	}

	public void processSearch(String query) {
		String JSONLabel = "";
		// Pattern.quote makes the query literal, and matches() must cover the whole string, so
		// this is a case-insensitive prefix match: query a.b matches a.bc but not axb.
		String searchRegex = "(?i)" + Pattern.quote(query) + ".*";
		if (null != mAdapter) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				PinnerHeaderAdapterItem item = mAdapter.getItem(i);
				if (item.type == PinnerHeaderAdapter.TYPE_ITEM) {
					try {
						JSONObject obj = mOptionInfs.getJSONObject(item.position);
						JSONLabel = obj.getString(ARG_NAME);
						// A row matches if either the label or the string getPinYin returns for it
						// starts with the query.
						String pinyin = HanziToPinyin.getPinYin(JSONLabel);
						if (pinyin.matches(searchRegex)
								|| JSONLabel.matches(searchRegex)) {
							// Jumps to the first matching row in adapter order and stops. With no
							// match, the list position is left unchanged.
							getListView().setSelection(header_count + i);
							return;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		}
	}

	/**
	 * Reads straight from mOptionInfs instead of the ArrayAdapter's own list, which stays empty;
	 * the count is the number of options.
	 */
	private class OptionsAdapter extends ArrayAdapter<OptionsItem> {

		public OptionsAdapter(Context context) {
			super(context, R.layout.select_activity_li);
		}

		public int getCount() {
			return mOptionInfs.length();
		}

		public OptionsItem getItem(int position) {
			// A JSONException leaves that index uncached and returns null, so later calls try
			// again.
			OptionsItem obj = Caches.get(position);
			if (obj == null) {
				try {
					obj = new OptionsItem(mOptionInfs.getJSONObject(position));
					Caches.put(position, obj);
				} catch (JSONException e) {
					Log.e("-w-", "JSONException in OptionsAdapter#getItem", e);
					obj = null;
				}
			}
			return obj;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.select_activity_li, parent, false);
				TextView textView = (TextView) convertView
						.findViewById(R.id.textView1);
				holder = new ViewHolder();
				holder.textView = textView;
				convertView.setTag(holder);
			} else {
				// A recycled view whose tag has another type is replaced by a fresh inflation.
				try {
					holder = (ViewHolder) convertView.getTag();
				} catch (ClassCastException e) {
					convertView = mLayoutInflater.inflate(
							R.layout.select_activity_li, parent, false);
					TextView textView = (TextView) convertView
							.findViewById(R.id.textView1);
					holder = new ViewHolder();
					holder.textView = textView;
					convertView.setTag(holder);
				}
			}
			OptionsItem record = getItem(position);
			JSONObject json;
			try {
				json = record.mJSONObject;
				holder.textView.setText(json.getString("label"));
			} catch (JSONException e) {
				Log.e("-w-", "JSONException in OptionsAdapter#getView", e);
			}
			return convertView;
		}

		class ViewHolder {
			TextView textView;

		}
	}

	/**
	 * title_py is the getHeaderPinYin form of the label. If the label is missing, it is empty.
	 */
	class OptionsItem extends PinnerItem {
		public String title;
		public JSONObject mJSONObject;

		public OptionsItem(JSONObject json) {
			mJSONObject = json;
			try {
				title = mJSONObject.getString("label");
				title_py = HanziToPinyin.getHeaderPinYin(title);
			} catch (JSONException e) {
				e.printStackTrace();
				title_py = "";
			}
		}
	}

}
