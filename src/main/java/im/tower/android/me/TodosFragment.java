package im.tower.android.me;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import im.tower.android.ApiClient;
import im.tower.android.FakeActionBarFragment;
import im.tower.android.H;
import im.tower.android.R;
import im.tower.android.activities.ContainerActivity;
import im.tower.android.api.TodoApi;
import im.tower.android.models.Todo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TodosFragment extends Fragment {

	private ContainerActivity mActivity;
	private TodosAdapter mAdapter;

	private ProgressBar mProgressBar;

	/**
	 * Null until the first successful response; getCount treats that as an empty list.
	 */
	private ArrayList<Todo> mTodos;
	private View mEmptyNode;
	private LayoutInflater minflater;
	private ListView mListView;

	/**
	 * Wall-clock millis taken in onAttach; onResume and the fetch callback log their elapsed time
	 * against it.
	 */
	private long mFragmentInitStart;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (ContainerActivity) activity;

		mFragmentInitStart = Calendar.getInstance().getTimeInMillis();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		minflater = inflater;

		ViewGroup layout = (ViewGroup) inflater.inflate(
				R.layout.me_todos_fragment, container, false);

		// The adapter's constructor sends the request, so mActivity must already be set by
		// onAttach; the callbacks touch mEmptyNode and mProgressBar, which are assigned just
		// below.
		mAdapter = new TodosAdapter();

		mListView = (ListView) layout.findViewById(R.id.listView1);
		mListView.setAdapter(mAdapter);

		mEmptyNode = layout.findViewById(android.R.id.empty);

		mProgressBar = (ProgressBar) layout.findViewById(R.id.progressBar1);

		// begin - for fake actionbar
		FakeActionBarFragment fab = new FakeActionBarFragment();
		fab.setTitleOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListView != null) {
					mListView.smoothScrollToPosition(0);
				}
			}
		});

		Bundle args = new Bundle();
		args.putInt("title_res", R.string.title_fragment_me_todos);
		fab.setArguments(args);

		FragmentTransaction tx = getChildFragmentManager().beginTransaction();
		// replace swaps out any fragment already in the frame instead of stacking a second bar.
		tx.replace(R.id.fake_action_bar_frame, fab).commit();
		// end - for fake actionbar

		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Logs how long it took from attach to resume.
		long now = Calendar.getInstance().getTimeInMillis();
		long timeAfterCreation = now - mFragmentInitStart;
		H.l(timeAfterCreation, getClass().getName() + " init");
	}

	/**
	 * No items are given to ArrayAdapter; getCount and getItem are overridden to read the
	 * fragment's mTodos.
	 */
	private class TodosAdapter extends ArrayAdapter<Todo> {

		public TodosAdapter() {
			super(getActivity(), R.layout.me_todos_li);

			ApiClient
					.getInstance()
					.get(mActivity,
							"members/" + H.getCurrentTeam().getMemberGuid()
									+ "/todos", null,
							new JsonHttpResponseHandler() {

								@Override
								public void onSuccess(int statusCode,
										Header[] headers,
										JSONArray jsonTodos) {

									mTodos = new ArrayList<Todo>();

									for (int i = 0; i < jsonTodos.length(); i++) {
										try {
											JSONObject jsonObject = jsonTodos
													.getJSONObject(i);
											Todo todo = TodoApi
													.DecodefromJson(jsonObject);
											mTodos.add(todo);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

									// sort them again
									if (!mTodos.isEmpty()) {

										ArrayList<Todo> delayed = new ArrayList<Todo>();
										ArrayList<Todo> today = new ArrayList<Todo>();
										ArrayList<Todo> tomorrow = new ArrayList<Todo>();
										ArrayList<Todo> this_week = new ArrayList<Todo>();
										ArrayList<Todo> later = new ArrayList<Todo>();

										Iterator<Todo> iter = mTodos.iterator();
										while (iter.hasNext()) {
											Todo todo = iter.next();
											if (Todo.isDelayed(todo)) {
												iter.remove();
												delayed.add(todo);
											} else if (Todo.isDueAtToday(todo)) {
												iter.remove();
												today.add(todo);
											} else if (Todo
													.isDueAtTomorrow(todo)) {
												iter.remove();
												tomorrow.add(todo);
											} else if (Todo
													.isDueAtThisWeek(todo)) {
												iter.remove();
												this_week.add(todo);
											} else if (Todo
													.isDueAfterThisWeek(todo)) {
												iter.remove();
												later.add(todo);
											}
										}

										mTodos.addAll(delayed);
										mTodos.addAll(today);
										mTodos.addAll(tomorrow);
										mTodos.addAll(this_week);
										mTodos.addAll(later);

									} else {
										mEmptyNode.setVisibility(View.VISIBLE);
									}

									TodosAdapter.this.notifyDataSetChanged();

									// calc time spent
									long now = Calendar.getInstance()
											.getTimeInMillis();
									// Measures the time from onAttach until the list has been told
									// its data changed.
									long timeDataDisplayed = now
											- mFragmentInitStart;
									H.l(timeDataDisplayed, getClass().getName()
											+ " displayed");
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers,
										String responseString, Throwable e) {
									H.l(statusCode, responseString);
									if (statusCode == 407
											|| statusCode == 401) {
										mActivity
												.TwoFactorAuth(TodosFragment.this);
									}
								}

								@Override
								public void onFinish() {
									mProgressBar.setVisibility(View.GONE);
								}
							});

		};

		@Override
		public int getCount() {
			return mTodos == null ? 0 : mTodos.size();
		}

		@Override
		public Todo getItem(int position) {
			return mTodos.get(position);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				convertView = minflater.inflate(R.layout.me_todos_li, parent,
						false);

				holder = new ViewHolder();
				holder.sectionView = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.textView = (TextView) convertView
						.findViewById(R.id.textView2);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.checkBox1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The final guid is captured by the row click listener below and stored in the holder.
			final Todo todo = mTodos.get(position);
			final String guid = todo.getGuid();

			holder.guid = guid; // for binding data with holder object

			// A header appears only on the first row of each bucket; 0 means no header.
			int titleRes = getGroupTitleRes(position, todo);

			TextView sectionView = holder.sectionView;
			if (titleRes > 0) {
				sectionView.setText(titleRes);
				sectionView.setVisibility(View.VISIBLE);
			} else {
				sectionView.setVisibility(View.GONE);
			}

			TextView textView = holder.textView;

			SpannableStringBuilder sb = getStyledContent(todo);
			textView.setText(sb);

			CheckBox checkBox = holder.checkBox;
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(todo.getCompleted());
			// a recycled row may still be disabled by another todo's toggle in flight
			checkBox.setEnabled(true);
			checkBox.setOnCheckedChangeListener(new CheckBoxListener(todo,
					holder));

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();
					args.putString("path", "todos/" + guid);
					mActivity.push(args);
				}
			});

			return convertView;
		}

		private int getGroupTitleRes(int position, Todo todo) {

			int titleRes = 0;
			Todo prevToDo = position == 0 ? null : mTodos.get(position - 1);

			if (Todo.isDelayed(todo)) {
				if (prevToDo == null || !Todo.isDelayed(prevToDo)) {
					titleRes = R.string.todo_delayed;
				}
			} else if (Todo.isDueAtToday(todo)) {
				// position == 0 plays the role of the null check in the other branches, so
				// isDueAtToday is never passed null.
				if (position == 0 || !Todo.isDueAtToday(prevToDo)) {
					titleRes = R.string.today;
				}
			} else if (Todo.isDueAtTomorrow(todo)) {
				if (prevToDo == null || !Todo.isDueAtTomorrow(prevToDo)) {
					titleRes = R.string.tomorrow;
				}
			} else if (Todo.isDueAtThisWeek(todo)) {
				if (prevToDo == null || !Todo.isDueAtThisWeek(prevToDo)) {
					titleRes = R.string.this_week;
				}
			} else {
				// The fallback covers rows due after this week and any row matching no test; they
				// share the later_on header.
				if (prevToDo != null && Todo.isDueAfterThisWeek(prevToDo)) {
					// no header
				} else {
					titleRes = R.string.later_on;
				}
			}

			return titleRes;
		}

		private String getHumanReadableDueString(Todo todo) {
			// dueat
			String humanReadableDueAt;
			if (Todo.isDueAtToday(todo)) {
				humanReadableDueAt = getString(R.string.today);
			} else if (Todo.isDueAtTomorrow(todo)) {
				humanReadableDueAt = getString(R.string.tomorrow);
			} else {
				Date date = Todo.strptime(todo);
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd",
						Locale.CHINESE);
				humanReadableDueAt = sdf.format(date);
			}
			return humanReadableDueAt;
		}

		private SpannableStringBuilder getStyledContent(Todo todo) {

			SpannableStringBuilder sb = new SpannableStringBuilder();

			// step 0 - priority marks
			String priorityString = todo.getPriorityMarks();
			// The red colour covers only the marks, not the space appended after them.
			if (priorityString != null) {
				ForegroundColorSpan fgSpan = new ForegroundColorSpan(Color.RED);
				sb.append(priorityString + " ");
				sb.setSpan(fgSpan, 0, priorityString.length(), 0);
			}

			// step 1 - tags
			if (todo.getTags() != null) {
				for (String tag : todo.getTags()) {
					// Each tag is appended as one space, the tag and two spaces, and the span
					// stops one short. The chip is thus padded by a space on each side, and the
					// last space separates chips. Example: tag "ui" at 3 appends " ui  " over 3..8
					// and styles 3..7.
					int start = sb.length();
					int end = start + tag.length() + 2;
					sb.append(" " + tag + "  ");
					TextAppearanceSpan fgSpan = new TextAppearanceSpan(
							getContext(), R.style.TodoTag);
					sb.setSpan(fgSpan, start, end, 0);

					BackgroundColorSpan bgSpan = new BackgroundColorSpan(
							0xffe3f2f7);
					sb.setSpan(bgSpan, start, end, 0);
				}
			}

			// step 2 - content
			sb.append(todo.getSubject());

			// step 3 - dueat
			if (todo.getDueat() != null) {
				String humanReadableDueAt = getHumanReadableDueString(todo);

				// The span starts one past the current end, leaving the first of the two leading
				// spaces as a separator, and covers the padded date. Example: at length 10 with
				// "today", "  today " fills 10..18 and 11..18 is styled.
				int start = sb.length() + 1;
				int end = start + humanReadableDueAt.length() + 2;
				sb.append("  " + humanReadableDueAt + " ");

				int textStyle, bgColor;

				if (Todo.isDelayed(todo)) {
					textStyle = R.style.TodoDueDateDelayed;
					bgColor = getResources().getColor(
							R.color.delayed_todo_due_bg);
				} else {
					textStyle = R.style.TodoDueDate;
					bgColor = getResources().getColor(R.color.todo_due_bg);
				}

				TextAppearanceSpan fgSpan = new TextAppearanceSpan(
						getContext(), textStyle);
				sb.setSpan(fgSpan, start, end, 0);

				BackgroundColorSpan bgSpan = new BackgroundColorSpan(bgColor);
				sb.setSpan(bgSpan, start, end, 0);
			}

			// Completion styling is applied last, over the whole text, including priority, tags
			// and date.
			if (todo.getCompleted()) {
				StrikethroughSpan span = new StrikethroughSpan();
				sb.setSpan(span, 0, sb.length(), 0);

				// change font color
				ForegroundColorSpan fgSpan = new ForegroundColorSpan(
						Color.LTGRAY);
				sb.setSpan(fgSpan, 0, sb.length(), 0);
			}

			return sb;
		}

	}

	class ViewHolder {
		TextView sectionView;
		TextView textView;
		CheckBox checkBox;

		// NOTE: for checking whether this holder has been recycled
		String guid;
	}

	/**
	 * Serves as both the checkbox listener and the HTTP response handler for the PUT it sends, so
	 * the checked value stored in onCheckedChanged is what onSuccess applies.
	 */
	private class CheckBoxListener extends JsonHttpResponseHandler implements
			CompoundButton.OnCheckedChangeListener {

		private String mGuid;
		private boolean mIsChecked;
		private Todo mTodo;
		private ViewHolder mHolder;

		public CheckBoxListener(Todo todo, ViewHolder holder) {
			mTodo = todo;
			mGuid = mTodo.getGuid();
			mHolder = holder;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The box stays disabled until onFinish or until getView binds its row again, which
			// blocks a second toggle while the PUT is in flight.
			buttonView.setEnabled(false);
			mIsChecked = isChecked;
			RequestParams params = new RequestParams();
			// The server receives completed as "1" or "0".
			params.put("completed", isChecked ? "1" : "0");
			ApiClient.getInstance().put(mActivity, "todos/" + mGuid, params,
					CheckBoxListener.this);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {

			// The model is updated only once the server accepts the change.
			mTodo.setCompleted(mIsChecked);

			if (mHolder != null && mHolder.guid.equals(mGuid)) {

				TextView tv = mHolder.textView;
				// The row's current spans are edited in place rather than rebuilding the text with
				// getStyledContent.
				SpannableStringBuilder sb = new SpannableStringBuilder(
						tv.getText());
				final int start = 0, end = sb.length();

				// Unchecking removes every strikethrough span and every foreground colour span in
				// the text.
				if (!mIsChecked) {
					// remove line-through
					StrikethroughSpan span[] = sb.getSpans(start, end,
							StrikethroughSpan.class);
					for (StrikethroughSpan s : span) {
						sb.removeSpan(s);
					}

					// remove gray ForegroundColor
					ForegroundColorSpan fgSpan[] = sb.getSpans(start, end,
							ForegroundColorSpan.class);
					for (ForegroundColorSpan s : fgSpan) {
						sb.removeSpan(s);
					}
				} else {
					// line-through
					StrikethroughSpan span = new StrikethroughSpan();
					sb.setSpan(span, start, end, 0);
					// gray text
					ForegroundColorSpan fgSpan = new ForegroundColorSpan(
							Color.LTGRAY);
					sb.setSpan(fgSpan, start, end, 0);
				}

				tv.setText(sb);
			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable e) {
			// On failure mTodo keeps its previous completed value, and only a log entry is
			// written.
			H.l(responseString, "failure when completing todo", e);
		}

		@Override
		public void onFinish() {
			
			if (mHolder != null && mHolder.guid.equals(mGuid)) {
				CheckBox checkBox = mHolder.checkBox;
				if (checkBox != null) {
					checkBox.setEnabled(true);
				}				
			}

		}
	}
}
