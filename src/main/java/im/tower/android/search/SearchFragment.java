/*
 * Searches the current team through the JSON API and lists the matches, loading later pages as the
 * user scrolls. onEditorAction stores the query and calls performSearch, which clears the list and
 * fetches the first page. When the list comes to rest with the hidden loading footer in view,
 * onScrollStateChanged calls loadMoreResults, which appends the next page. mResults, mQuery and
 * page_index are shared by both requests, the adapter and the highlighting. The adapter colours
 * subjects, bolds nothing but highlights every occurrence of the query, and a tap pushes the
 * result's path and context to the activity.
 */
package im.tower.android.search;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import im.tower.android.ApiClient;
import im.tower.android.FakeActionBarFragment;
import im.tower.android.H;
import im.tower.android.R;
import im.tower.android.activities.ContainerActivity;
import im.tower.android.api.SearchResultApi;
import im.tower.android.models.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment implements
		TextView.OnEditorActionListener, AbsListView.OnScrollListener, TextWatcher,
		AdapterView.OnItemClickListener {

	/**
	 * Sent as page_size on the first request only, and used as the threshold for whether more
	 * pages are worth requesting.
	 */
	private static final int PAGE_SIZE = 20;
	private EditText mEditText;
	private ImageButton mClearButton;
	private ProgressBar mProgressBar;
	private ListView mListView;
	private SearchAdapter mAdapter;
	private ArrayList<SearchResult> mResults;
	/**
	 * Adapter position of the last visible row, footer included, so it equals getCount() exactly
	 * when the footer row is in view.
	 */
	private int lastVisibleIndex;
	private String mQuery;
	private LayoutInflater inflater;
	/**
	 * Number of the last page requested. performSearch sets it to 1 on a non-empty first page, and
	 * loadMoreResults increments it before each further request.
	 */
	private int page_index;
	private View mLoadingFooter;
	private TextView mEmptyNote;
	private ContainerActivity mActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast makes any other host activity fail here, and the request callbacks rely on push
		// and TwoFactorAuth from it.
		mActivity = (ContainerActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.inflater = inflater;
		ViewGroup layout = (ViewGroup) inflater.inflate(
				R.layout.search_fragment, container, false);

		mEmptyNote = (TextView) layout.findViewById(android.R.id.empty);
		mProgressBar = (ProgressBar) layout.findViewById(R.id.progressBar1);

		mEditText = (EditText) layout.findViewById(R.id.editText1);
		mEditText.setOnEditorActionListener(this);
		mEditText.addTextChangedListener(this);

		mListView = (ListView) layout.findViewById(android.R.id.list);
		mLoadingFooter = inflater.inflate(R.layout.loading_footer, mListView,
				false);
		// Not selectable, so a tap on the loading footer is no result click.
		mListView.addFooterView(mLoadingFooter, null, false);
		// The footer row stays in the list but is hidden until loadMoreResults shows it.
		mLoadingFooter.setVisibility(View.GONE);
		mListView.setFooterDividersEnabled(false);

		mAdapter = new SearchAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		mClearButton = (ImageButton) layout.findViewById(R.id.imageButton1);
		mClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEditText.setText("");
				mEditText.requestFocus();
				H.showKeyboard(mEditText);
			}
		});

		FakeActionBarFragment fab = new FakeActionBarFragment();
		Bundle args = new Bundle();
		args.putInt("title_res", R.string.title_activity_search);
		fab.setArguments(args);
		getChildFragmentManager().beginTransaction()
				.replace(R.id.fake_action_bar_frame, fab).commit();

		return layout;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		mQuery = v.getText().toString();
		performSearch();
		H.hideKeyboard(v);
		return true;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Checked only when scrolling stops, so a fling past the end triggers one load rather
			// than one per scroll event.
			if (lastVisibleIndex == mAdapter.getCount()) {
				loadMoreResults();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: rows 15 to 21 visible gives 15 + 7 - 1 = 21, which matches 21 results and so
		// means the footer is showing.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	/**
	 * Uses mQuery, which must be set first because the request and the highlighting both read it.
	 */
	public void performSearch() {
		mLoadingFooter.setVisibility(View.GONE);
		mListView.setFooterDividersEnabled(false);

		mEmptyNote.setVisibility(View.GONE);
		if (mResults != null) {
			// The old list is emptied in place so the previous results disappear before the
			// response arrives, even if the new search finds nothing.
			mResults.clear();
		}
		mAdapter.notifyDataSetChanged();
		mProgressBar.setVisibility(View.VISIBLE);

		final String requestPath = "teams/" + H.getCurrentTeam().getGuid()
				+ "/search";
		RequestParams params = new RequestParams();
		params.add("keyword", mQuery);
		params.add("page_size", String.valueOf(PAGE_SIZE));
		ApiClient.getInstance().get(requestPath, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode,
							org.apache.http.Header[] headers, JSONObject obj) {
						try {
							JSONArray ary = obj.getJSONArray("results");
							int resultSize = ary.length();
							if (resultSize > 0) {
								// A fresh list replaces the old one only when this page has
								// results. Entries that fail to decode or decode to null are
								// skipped, so the list can be shorter than the response.
								mResults = new ArrayList<SearchResult>();
								for (int i = 0; i < resultSize; i++) {
									try {
										SearchResult sr = SearchResultApi
												.DecodefromJson(ary
														.getJSONObject(i));
										if (sr != null) {
											mResults.add(sr);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								mAdapter.notifyDataSetChanged();

								page_index = 1;
								// The count is of raw entries, before skipped ones. With PAGE_SIZE
								// 20, a first page of 18 or fewer turns paging off, while 19 or 20
								// leaves the scroll listener set.
								if (resultSize < (PAGE_SIZE - 1)) {
									mListView.setOnScrollListener(null);
								} else {
									mListView.setOnScrollListener(SearchFragment.this);
								}

							} else {
								// The empty note repeats the keyword as echoed by the server.
								String q = obj.getString("keyword");
								// The activity's string, since the fragment may have left it by now.
								String emptyStr = mActivity.getString(R.string.search_empty, q);
								mEmptyNote.setText(emptyStr);
								mEmptyNote.setVisibility(View.VISIBLE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode,
							org.apache.http.Header[] headers,
							String responseString, Throwable throwable) {
						H.l(statusCode, responseString);
						// A 407 status hands this fragment to the activity's two-factor flow.
						// Other failures are only logged.
						if (statusCode == 407) {
							mActivity.TwoFactorAuth(SearchFragment.this);
						}
					}

					@Override
					public void onFinish() {
						// Runs after success or failure, so the spinner never stays up.
						mProgressBar.setVisibility(View.GONE);
					}

				});
	}

	/**
	 * Guards against a second page request while one is still in flight. It is reset only in that
	 * request's onFinish.
	 */
	private boolean mIsLoading = false;

	public void loadMoreResults() {
		if (mIsLoading) {
			return;
		}

		// The page number advances even if the request later fails, so the next attempt asks for
		// the page after it.
		page_index++;
		mIsLoading = true;

		mLoadingFooter.setVisibility(View.VISIBLE);
		mListView.setFooterDividersEnabled(true);

		final String requestPath = "teams/" + H.getCurrentTeam().getGuid()
				+ "/search";
		RequestParams params = new RequestParams();
		params.add("keyword", mQuery);
		params.add("page", String.valueOf(page_index));
		// Copies taken at request time let onSuccess tell whether mQuery or page_index has moved
		// on since.
		final String query = mQuery;
		final int page = page_index;
		ApiClient.getInstance().get(requestPath, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode,
							org.apache.http.Header[] headers, JSONObject obj) {
						// A page of a search that a newer one has replaced is dropped.
						if (!query.equals(mQuery) || page != page_index) {
							return;
						}
						try {
							JSONArray ary = obj.getJSONArray("results");
							if (ary.length() > 0) {
								ArrayList<SearchResult> results = new ArrayList<SearchResult>();
								for (int i = 0; i < ary.length(); i++) {
									try {
										SearchResult sr = SearchResultApi
												.DecodefromJson(ary
														.getJSONObject(i));
										if (sr != null) {
											results.add(sr);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								// Appends in order, so rows from earlier pages keep their
								// positions.
								mResults.addAll(results);
								mAdapter.notifyDataSetChanged();

							} else {
								// An empty page ends paging for this query until the next
								// performSearch sets the listener again.
								mListView.setOnScrollListener(null);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode,
							org.apache.http.Header[] headers,
							String responseString, Throwable throwable) {
						H.l(statusCode, responseString);
						if (statusCode == 407) {
							mActivity.TwoFactorAuth(SearchFragment.this);
						}
					}

					@Override
					public void onFinish() {
						mLoadingFooter.setVisibility(View.GONE);
						mListView.setFooterDividersEnabled(false);
						// Clearing the flag here, after success or failure, allows the next scroll
						// to retry or continue.
						mIsLoading = false;
					}

				});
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

	private class SearchAdapter extends ArrayAdapter<SearchResult> {

		public SearchAdapter() {
			// The list layout passed to the superclass is not used, because getView inflates its
			// own rows.
			super(getActivity(), R.layout.me_stars_li);

			DisplayImageOptions.Builder options_builder = H
					.getImageOptionsBuilder();
			// The options are built in the constructor body, after the field initializers, and are
			// shared by every row.
			options_builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
			options = options_builder.build();
		}

		/**
		 * Fades a thumbnail in only the first time its URI is shown. Later displays of the same
		 * URI appear without animation.
		 */
		private class AnimateFirstDisplayListener extends
				SimpleImageLoadingListener {
			@SuppressWarnings("deprecation")
			final List<String> displayedImages = Collections
					.synchronizedList(new LinkedList<String>());

			@SuppressWarnings("deprecation")
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				if (loadedImage != null) {
					ImageView imageView = (ImageView) view;
					boolean firstDisplay = !displayedImages.contains(imageUri);
					if (firstDisplay) {

						// The image view's tag holds the thumbnail URI set in getView. If the view
						// was recycled for another row, the tags differ and the fade is skipped,
						// but the URI is still recorded.
						Object tag = view.getTag();
						if (tag != null) {
							if (tag.equals(imageUri)) {
								FadeInBitmapDisplayer.animate(imageView, 200);
							}
						}

						displayedImages.add(imageUri);
					}
				}
			}
		}

		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		private DisplayImageOptions options;

		@Override
		public int getCount() {
			// Counts come from mResults, not the superclass's storage. A null list before the
			// first search gives an empty list.
			return (mResults == null) ? 0 : mResults.size();
		}

		@Override
		public SearchResult getItem(int position) {
			return mResults.get(position);
		}

		class ViewHolder {
			TextView subjectView;
			TextView contentView;
			ImageView imageView;
			TextView metaTextV;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			// Recycled rows keep their ViewHolder in the tag, so the four lookups happen once per
			// row view.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.search_result_li,
						parent, false);
				holder = new ViewHolder();
				holder.subjectView = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.contentView = (TextView) convertView
						.findViewById(R.id.textView3);
				holder.metaTextV = (TextView) convertView
						.findViewById(R.id.textView2);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.imageView1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			SearchResult sr = getItem(position);

			holder.subjectView.setText(setupSubject(sr));

			SpannableStringBuilder content = setupContent(sr);
			// A result without content hides the content line, so a recycled row must be made
			// visible again in the other branch.
			if (content == null) {
				holder.contentView.setVisibility(View.GONE);
			} else {
				holder.contentView.setVisibility(View.VISIBLE);
				holder.contentView.setText(content);
			}

			String project = sr.getProject();
			CharSequence type = getText(sr.getTypeRES());
			holder.metaTextV.setText(project + " - " + type);

			String thumb = sr.getThumb();
			// Set before loading so the fade listener can check that the view still belongs to
			// this URI. clearAnimation stops a fade left over from the row's previous use.
			holder.imageView.setTag(thumb);
			holder.imageView.clearAnimation();
			if (thumb != null && thumb.length() > 0) {
				holder.imageView.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(thumb,
						holder.imageView, options, animateFirstListener);
			} else {
				holder.imageView.setVisibility(View.GONE);
			}
			return convertView;
		}

		private SpannableStringBuilder setupSubject(SearchResult sr) {
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append(sr.getSubject());
			int color = getResources().getColor(R.color.search_result_subject);
			// For comments, colouring starts at index 4. The same offset is passed to
			// setupHighlight; the content text has no such prefix.
			int start = sr.getIsComment() ? 4 : 0;// skip the prefix of comment subjects
			ssb.setSpan(new ForegroundColorSpan(color), start, ssb.length(),
					0);
			setupHighlight(ssb, start);
			return ssb;
		}

		private SpannableStringBuilder setupContent(SearchResult sr) {
			if (sr.getContent() == null) {
				return null;
			}

			SpannableStringBuilder ssb = new SpannableStringBuilder();
			// HTML is parsed to plain text, and its styling is dropped by toString, so only the
			// highlight spans remain.
			CharSequence s = Html.fromHtml(sr.getContent());
			String txt = s.toString();
			if (sr.getCreator() != null) {
				// Prefixing the creator shifts the text. Highlighting runs afterwards on the
				// combined string, so a name containing the query is marked too.
				txt = String.format("%s - %s", sr.getCreator(), txt);
			}
			ssb.append(txt);
			setupHighlight(ssb, 0);
			return ssb;
		};

		private void setupHighlight(SpannableStringBuilder ssb, int start) {
			int color = getResources().getColor(R.color.highlight_bg);
			// Matching is case-sensitive and compares against the query as typed.
			final int qLength = mQuery.length();
			// an empty query would match at the same index forever
			if (qLength == 0) {
				return;
			}

			String string = ssb.toString();
			int index = string.indexOf(mQuery, start);
			while (index >= 0) {
				ssb.setSpan(new BackgroundColorSpan(color), index, index
						+ qLength, 0);
				// Searching from index + 1 finds overlapping matches. Example: query "aa" in "aaa"
				// gets spans 0 to 2 and 1 to 3.
				index = string.indexOf(mQuery, index + 1);
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The footer is added as not selectable, so positions reaching here always index into
		// mResults.
		SearchResult sr = mAdapter.getItem(position);

		Bundle args = new Bundle();
		args.putString("path", sr.getPath());
		args.putString("context", sr.getContext());
		mActivity.push(args);
	}
}
