package im.tower.android.select;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import im.tower.android.R;
import im.tower.android.TowerApplication;
import im.tower.android.util.HanziToPinyin;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectTodolistActivity extends SelectActivity {

	public static final String ARG_COMPLETED = "completed";

	/**
	 * Options from the intent, kept in their original order and split by their "completed" flag;
	 * the done button mutates these same JSONObjects and returns them.
	 */
	protected ArrayList<JSONObject> mIncompletedListInfs;
	protected ArrayList<JSONObject> mCompletedListInfs;

	protected int mIncompletedSize;
	protected int mCompletedSize;

	/**
	 * While false, the adapter hides completed rows and the footer offers to reveal them; this
	 * class sets it back to false only at the start of setupList.
	 */
	protected boolean mShouldShowCompletedLists;

	protected View mFooterV;
	protected EditText mEditText;

	protected OptionsAdapter mAdapter;
	private String mNewTodolistName;
	protected View mListItemNew;
	@Override
	protected void setupList() {
		final String jString = getIntent().getStringExtra(
				"extra_json_string");
		try {
			// A missing or malformed "options" array, or an option without a boolean "selected",
			// throws here or below, and the catch ends the activity.
			JSONObject args = new JSONObject(jString);

			if (!args.isNull("title")) {
				final TextView title = (TextView) findViewById(R.id.title);
				title.setText(args.getString("title"));
				title.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getListView().setSelection(0);
					}
				});
			}

			mIncompletedListInfs = new ArrayList<JSONObject>();
			mCompletedListInfs = new ArrayList<JSONObject>();

			mShouldShowCompletedLists = false;

			final JSONArray listInfs = args.getJSONArray("options");
			for (int i = 0; i < listInfs.length(); i++) {
				JSONObject option = listInfs.getJSONObject(i);
				// An option without a "completed" key counts as incomplete.
				if (option.has(ARG_COMPLETED)
						&& option.getBoolean(ARG_COMPLETED)) {
					// 已完成的里程碑
					mCompletedListInfs.add(option);
					// A selected completed option forces the completed rows to be shown, so the
					// checked row is visible.
					if (option.getBoolean("selected")) {
						mShouldShowCompletedLists = true;
					}
				} else {
					mIncompletedListInfs.add(option);
				}
			}

			mIncompletedSize = mIncompletedListInfs.size();
			mCompletedSize = mCompletedListInfs.size();
			final ListView listView = getListView();
			listView.setFastScrollEnabled(false);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			mFooterV = mLayoutInflater.inflate(R.layout.select_todolist_footer,
					listView, false);
			mFooterV.setOnClickListener(mFooterOnClickListener);
			listView.addFooterView(mFooterV);

			mAdapter = new OptionsAdapter(this);
			setListAdapter(mAdapter);

			// Only the first selected option is checked. The row mapping assumes incomplete
			// options come before completed ones in the array: with 3 incomplete options, option
			// index 4 is completed and lands on row 5, past the new row at 3.
			for (int i = 0; i < listInfs.length(); i++) {
				if (listInfs.getJSONObject(i).getBoolean("selected")) {
					// 显示已完成的里程碑
					if (i >= mIncompletedSize)
						mFooterOnClickListener.onClick(mFooterV);
					// Completed options sit one row lower, below the new row.
					listView.setItemChecked(i >= mIncompletedSize ? i + 1 : i, true);

					break;
				}
			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// Tapping the new row lets its EditText take focus, swaps the label for the
					// EditText and asks for the soft keyboard.
					if (position == mIncompletedSize) {
						listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
						mListItemNew.findViewById(R.id.textView1).setVisibility(
								View.INVISIBLE);
						mEditText.setVisibility(View.VISIBLE);
						
						mEditText.requestFocus();
						InputMethodManager imm = (InputMethodManager)(TowerApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE));  
						
						// When the keyboard request reports back, the flag makes the next
						// getNewOptionView call request focus from touch, so the EditText regains
						// focus the next time the adapter hands out the row.
						ResultReceiver resultReceiver = new ResultReceiver(mEditText.getHandler()) {
							@Override
							protected void onReceiveResult(int resultCode,
									Bundle resultData) {
								needrequestFocus = true;
							}
						};
						imm.showSoftInput(mEditText, 0,resultReceiver);
					} else {
						// Any other row takes focus back to the list ahead of its children, and
						// the new row is reset to its label with the typed name cleared.
						if(!listView.isFocused()) {
							listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
							listView.requestFocus();
						}
						if (mEditText != null) {
							mEditText.setText("");
							mListItemNew.findViewById(R.id.textView1)
									.setVisibility(View.VISIBLE);
							mEditText.setVisibility(View.INVISIBLE);
						}
					}

				}
			});

		} catch (JSONException e) {
			Log.e("-w-", "JSONException in SelectTodolistActivity#onCreate()", e);
			finish();
		}
	}

	/**
	 * Reveals the completed rows once: the adapter count grows by mCompletedSize, and the footer
	 * is removed so it cannot be clicked again.
	 */
	private View.OnClickListener mFooterOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			mShouldShowCompletedLists = true;
			mAdapter.notifyDataSetChanged();
			getListView().removeFooterView(mFooterV);
		}
	};

	@Override
	protected View.OnClickListener getDoneButtonOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final ListView listView = getListView();
				// Positions never checked are absent from this array and read as false.
				SparseBooleanArray
						checkedIndexes = listView.getCheckedItemPositions();

				// 未完成的
				mOptionInfs = new JSONArray();
				// i is declared outside the loops because the row index carries over: after the
				// first loop it equals mIncompletedSize, the new row.
				int i = 0;
				for (i = 0; i < mIncompletedSize; i++) {
					final JSONObject option = mIncompletedListInfs.get(i);
					try {
						option.put("selected", checkedIndexes.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mOptionInfs.put(option);
				}

				// 新的todolist
				if (mEditText != null)
					mNewTodolistName = mEditText.getText().toString();
				// A new entry is added only when the name is non-empty and the new row is the
				// checked one; a name typed into an unchecked row is dropped.
				if (mNewTodolistName != null && mNewTodolistName.length() > 0 && checkedIndexes.get(i)) {
					JSONObject newOption = new JSONObject();
					try {
						newOption.put("label", mNewTodolistName);
						newOption.put("new", true);
						newOption.put("selected", checkedIndexes.get(i));
						newOption.put("completed", false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mOptionInfs.put(newOption);
				}

				// Skips the new row. Example with 3 incomplete and 2 completed options: row 3 is
				// the new row, and rows 4 and 5 map to completed indexes 0 and 1. Completed
				// options are written back even when their rows were never shown.
				i++;
				// 已完成的里程碑
				for (; i < mIncompletedSize + mCompletedSize + 1; i++) {
					final JSONObject option = mCompletedListInfs
							.get(i - mIncompletedSize - 1);
					try {
						option.put("selected", checkedIndexes.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mOptionInfs.put(option);
				}

				final Intent data = new Intent();
				data.putExtra("extra_json_string",
						mOptionInfs.toString());

				setResult(RESULT_OK, data);
				finish();
			}
		};
	}

	/**
	 * Set by the keyboard ResultReceiver and consumed once by getNewOptionView.
	 */
	private boolean needrequestFocus = false;

	/**
	 * Maps row positions onto the two option lists plus the new row; getItem returns null for the
	 * new row.
	 */
	private class OptionsAdapter extends ArrayAdapter<JSONObject> {
		public OptionsAdapter(Context context) {
			super(context, R.layout.select_activity_li);
		}

		@Override
		public int getCount() {
			return mShouldShowCompletedLists ? mIncompletedSize + mCompletedSize
					+ 1 : mIncompletedSize + 1;
		}

		@Override
		public JSONObject getItem(int index) {
			return index < mIncompletedSize ? mIncompletedListInfs.get(index)
					: (index == mIncompletedSize ? null : mCompletedListInfs
							.get(index - mIncompletedSize - 1));
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			View rowV;
			// Other rows are inflated fresh on each call and tagged with the option's guid; a
			// missing "label" or "guid" is logged and leaves the row partly filled.
			if (mIncompletedSize == index) {
				rowV = getNewOptionView(parent);
			} else {
				rowV = mLayoutInflater.inflate(R.layout.select_activity_li,
						parent, false);

				final JSONObject option = getItem(index);
				TextView textView1 = (TextView) rowV
						.findViewById(R.id.textView1);
				try {
					textView1.setText(option.getString("label"));
					rowV.setTag(option.getString("guid"));
				} catch (JSONException e) {
					Log.e("-w-", "JSONException in OptionsAdapter#getView", e);
				}

			}

			return rowV;
		}

		protected View getNewOptionView(ViewGroup parent) {
			if (mListItemNew == null) {
				mListItemNew = mLayoutInflater.inflate(
						R.layout.select_activity_li_new, parent, false);
				mEditText = (EditText) mListItemNew
						.findViewById(R.id.editText1);

			}
			if (needrequestFocus) {
				needrequestFocus = false;
				mEditText.requestFocusFromTouch();
			}
			return mListItemNew;
		}
	}

	@Override
	public void processSearch(String key) {
		// A quoted key plus ".*" under matches() makes a case-insensitive prefix test: key "ab"
		// matches "Abc list" but not "My ab".
		String match = "(?i)" + Pattern.quote(key) + ".*";
		JSONObject item;
		// Scans only the rows the adapter currently counts, so hidden completed options are not
		// searched. The new row is skipped by its null item, and the list scrolls to the first
		// hit, offset by header_count.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			item = mAdapter.getItem(i);
			if(item == null){
				continue;
			}
			try {
				String item_title = item.getString("label");
				String item_title_py = HanziToPinyin.getPinYin(item_title);
				if (item_title.matches(match)
						|| item_title_py.matches(match)) {
					getListView().setSelection(header_count + i);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
}
