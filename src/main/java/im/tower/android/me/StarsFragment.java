package im.tower.android.me;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import im.tower.android.ApiClient;
import im.tower.android.FakeActionBarFragment;
import im.tower.android.H;
import im.tower.android.R;
import im.tower.android.activities.ContainerActivity;
import im.tower.android.api.StarItemApi;
import im.tower.android.models.StarItem;
import im.tower.android.models.Todo;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StarsFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Set in onAttach, before onCreateView builds the adapter whose constructor passes it to the
	 * request.
	 */
	private ContainerActivity mActivity;
	private StarsAdapter mAdapter;

	private ProgressBar mProgressBar;

	/**
	 * Null until the first successful response; getCount returns 0 until then, so getItem and
	 * onItemClick never index a null list.
	 */
	private ArrayList<StarItem> mStarItems;
	private View mEmptyNote;
	private LayoutInflater mLayoutInflater;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (ContainerActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mLayoutInflater = inflater;
		ViewGroup layout = (ViewGroup) inflater.inflate(
				R.layout.me_stars_fragment, container, false);

		// Constructing the adapter starts the network fetch; its callbacks use mEmptyNote and
		// mProgressBar, which are assigned just below.
		mAdapter = new StarsAdapter();

		final ListView listView = (ListView) layout
				.findViewById(R.id.listView1);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

		mEmptyNote = layout.findViewById(android.R.id.empty);
		mProgressBar = (ProgressBar) layout.findViewById(R.id.progressBar1);

		// begin - for fake actionbar
		FakeActionBarFragment fab = new FakeActionBarFragment();
		// The title listener captures the final local listView, so scrolling needs no field for
		// the list.
		fab.setTitleOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listView != null) {
					listView.smoothScrollToPosition(0);
				}
			}
		});

		Bundle args = new Bundle();
		args.putInt("title_res", R.string.title_fragment_me_stars);
		fab.setArguments(args);

		// replace swaps out any fragment already in the frame rather than adding a second bar.
		FragmentTransaction tx = getChildFragmentManager().beginTransaction();
		tx.replace(R.id.fake_action_bar_frame, fab).commit();
		// end - for fake actionbar

		return layout;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// position indexes mStarItems directly, matching getItem, since the rows are built from
		// that list.
		StarItem starItem = mStarItems.get(position);
		Bundle args = new Bundle();
		args.putString("path", starItem.getPath());
		args.putString("context", starItem.getContext());
		mActivity.push(args);
	};

	/**
	 * ArrayAdapter is given no items; getCount and getItem are overridden to read the fragment's
	 * mStarItems.
	 */
	private class StarsAdapter extends ArrayAdapter<StarItem> {

		private DisplayImageOptions options;

		public StarsAdapter() {
			super(getActivity(), R.layout.me_stars_li);
			DisplayImageOptions.Builder builder = H.getImageOptionsBuilder();
			builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
			options = builder.build();

			ApiClient
					.getInstance()
					.get(mActivity,
							"members/"
									+ H.getCurrentTeam().getMemberGuid()
									+ "/star_items",
							null, new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode,
										Header[] headers,
										JSONArray jsonStarItems) {

									// Each success builds a fresh list. Entries that fail to parse
									// are logged and skipped, and entries DecodefromJson returns
									// null for are dropped, so the rest still show.
									mStarItems = new ArrayList<StarItem>();
									for (int i = 0; i < jsonStarItems.length(); i++) {
										try {
											JSONObject jsonObject = jsonStarItems
													.getJSONObject(i);
											StarItem star = StarItemApi
													.DecodefromJson(jsonObject);
											if (star != null) {
												mStarItems.add(star);
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

									// The empty note is made visible only here, when no entry
									// survived decoding.
									if (mStarItems.isEmpty()) {
										mEmptyNote.setVisibility(View.VISIBLE);
									}

									mAdapter.notifyDataSetChanged();
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers,
										String responseString, Throwable e) {
									H.l(statusCode, responseString);
									// 401 and 407 responses hand this fragment to the activity's
									// TwoFactorAuth; other failures are only logged.
									if (statusCode == 407
											|| statusCode == 401) {
										mActivity
												.TwoFactorAuth(StarsFragment.this);
									}
								}

								@Override
								public void onFinish() {
									// onFinish runs after both success and failure, so the spinner
									// is hidden either way.
									mProgressBar.setVisibility(View.GONE);
								}
							});

		};

		@Override
		public int getCount() {

			return mStarItems == null ? 0 : mStarItems.size();
		}

		@Override
		public StarItem getItem(int position) {

			return mStarItems.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// Rows are recycled: a row is inflated and its views cached in a ViewHolder tag only
			// when convertView is null.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.me_stars_li,
						parent, false);

				holder = new ViewHolder();
				holder.textView = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.secondaryTextV = (TextView) convertView
						.findViewById(R.id.textView2);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.imageView1);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			StarItem starItem = getItem(position);

			SpannableStringBuilder sb = new SpannableStringBuilder();
			String preTitle = starItem.getSummary();
			// The summary is parsed as HTML, so its markup is rendered as styling rather than
			// shown as text.
			sb.append(Html.fromHtml(preTitle));

			String type = starItem.getType();
			if (type.equals("todo")) {
				Todo todo = (Todo) starItem.getModel();
				if (todo.getCompleted()) {
					StrikethroughSpan span = new StrikethroughSpan();
					sb.setSpan(span, 0, sb.length(), 0);
				}

			}
			holder.textView.setText(sb);

			String project = starItem.getProject();
			CharSequence secondStr = getText(starItem.getTypeRES());
			if (project != null) {
				secondStr = project + " - " + secondStr;
			}
			holder.secondaryTextV.setText(secondStr.toString());

			String imageURL = starItem.getThumb();

			// Any animation left on a recycled image view is cleared before the view is rebound.
			holder.imageView.clearAnimation();
			// An empty URL hides the view like a missing one, so a recycled row shows no previous
			// image.
			if (imageURL != null && imageURL.length() > 0) {
				// a recycled row may have had its image hidden
				holder.imageView.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(imageURL,
						holder.imageView, options);
			} else {
				holder.imageView.setVisibility(View.GONE);
			}

			return convertView;
		}

		class ViewHolder {
			TextView textView;
			TextView secondaryTextV;
			ImageView imageView;
		}
	}
}
