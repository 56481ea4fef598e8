/*
 * Wraps an ArrayAdapter of PinnerItem rows and, when pinned headers are enabled, inserts a section
 * row before each run of items whose title_py first letter is greater than the last section
 * letter. The constructor builds the whole row list once, so getCount, getItem and getView all
 * read that fixed list. Item rows are drawn by the wrapped adapter's getView using the original
 * index. Section rows inflate their own disabled view that shows the section letter. Fast-scroll
 * section lookups go to an AlphabetIndexer over '#' and A to Z.
 */
package im.tower.android.select;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import im.tower.android.R;
import im.tower.android.util.LOG;

import java.util.ArrayList;

public class PinnerHeaderAdapter<T extends PinnerItem> extends BaseAdapter
		implements SectionIndexer {

	public static final int TYPE_ITEM = 0;
	public static final int TYPE_SECTION = 1;
	private static final String TAG = "PinnerHeaderAdapter";
	private LayoutInflater mLayoutInflater;
	/**
	 * Built over an IndexCursor of this adapter, reading column 0, with the alphabet '#' then A to
	 * Z; getSections and both position lookups pass straight to it.
	 */
	private AlphabetIndexer mAlphabetIndexer;
	/**
	 * Rows in display order. For a section row, position indexes listSections; for an item row, it
	 * indexes the wrapped adapter.
	 */
	private ArrayList<PinnerHeaderAdapterItem> mPinnerHeaderAdapterItems;
	private ArrayAdapter<T> mAdapter;
	/**
	 * Section letters in the order they were added, each strictly greater than the one before it.
	 */
	private ArrayList<Character> listSections;

	public PinnerHeaderAdapter(Context context, ArrayAdapter<T> adapter,
			boolean enablePinnerHeader) {
		super();
		LOG.d(TAG, "PinnerHeaderAdapter");
		mAdapter = adapter;
		mAlphabetIndexer = new AlphabetIndexer(new IndexCursor(this), 0,
				"#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		mPinnerHeaderAdapterItems = new ArrayList<PinnerHeaderAdapterItem>();
		char last_header = '#';
		listSections = new ArrayList<Character>();
		for (int j = 0; j < adapter.getCount(); ++j) {
			char header = '#';
			if (enablePinnerHeader) {
				T option = adapter.getItem(j);
				// Only the first character counts, and letters are compared by char value, so 'a'
				// and 'A' form different sections.
				header = option.title_py.charAt(0);
				int last = listSections.size() - 1;
				if (last < 0) {
					listSections.add(header);
					mPinnerHeaderAdapterItems.add(new PinnerHeaderAdapterItem(
							TYPE_SECTION, 0, header));
				} else {
					last_header = listSections.get(last);
					// A new section opens only for a letter greater than the last one; an equal or
					// smaller letter joins the last section. For first letters a, b, b, a the rows
					// become: section a, item 0, section b, items 1, 2 and 3.
					if (last_header < header) {
						listSections.add(header);
						mPinnerHeaderAdapterItems.add(new PinnerHeaderAdapterItem(
								TYPE_SECTION, last + 1, header));
					} else {
						header = last_header;
					}
				}
			}
			// With pinned headers disabled, every row is an item tagged '#', so rows match the
			// wrapped adapter one to one.
			mPinnerHeaderAdapterItems.add(new PinnerHeaderAdapterItem(
					TYPE_ITEM, j, header));
		}
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mPinnerHeaderAdapterItems.size();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		PinnerHeaderAdapterItem item = getItem(position);
		if (item.type == TYPE_ITEM) {
			// The wrapped adapter gets the option index, not the row position.
			return mAdapter.getView(item.position, convertView, parent);
		} else {
			ViewHolder holder;
			TextView mTextView;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.select_activity_section, parent, false);
				mTextView = (TextView) convertView.findViewById(R.id.row_title);
				holder = new ViewHolder();
				holder.selection = mTextView;
				convertView.setTag(holder);
			} else {
				// A recycled view may come from an item row and carry a different tag type; the
				// failed cast then inflates a fresh section view.
				try {
					holder = (ViewHolder) convertView.getTag();
				} catch (ClassCastException e) {
					convertView = mLayoutInflater.inflate(
							R.layout.select_activity_section, parent, false);
					mTextView = (TextView) convertView
							.findViewById(R.id.row_title);
					holder = new ViewHolder();
					holder.selection = mTextView;
					convertView.setTag(holder);
				}
			}
			// For section rows, item.position is an index into listSections.
			holder.selection.setText(String.valueOf(listSections.get(item.position)));
			// Together with isEnabled, this keeps section rows from taking clicks or focus.
			convertView.setClickable(false);
			convertView.setEnabled(false);
			convertView.setFocusable(false);
			return convertView;
		}
	}

	public int getItemViewType(int position) {
		return mPinnerHeaderAdapterItems.get(position).type;
	}

	/** Section rows are disabled, so the list neither clicks nor checks them. */
	@Override
	public boolean isEnabled(int position) {
		return getItem(position).type == TYPE_ITEM;
	}

	public PinnerHeaderAdapterItem getItem(int position) {
		return mPinnerHeaderAdapterItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public Object[] getSections() {
		return mAlphabetIndexer.getSections();
	}

	public int getPositionForSection(int sectionIndex) {
		return mAlphabetIndexer.getPositionForSection(sectionIndex);
	}

	public int getSectionForPosition(int position) {
		return mAlphabetIndexer.getSectionForPosition(position);
	}

	class ViewHolder {
		TextView selection;
	}
}
