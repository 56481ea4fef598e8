/*
 * Reuses the select screen to pick one project of the current team, loaded over HTTP instead of
 * from an intent extra. The base onCreate calls the overriding setupList, which only starts the
 * request. On success, the projects are decoded into mProjects and a plain OptionsAdapter is
 * installed, so no letter sections or select-all header appear and list positions equal project
 * indices. The progress bar shown in onCreate is hidden in onFinish. The done button returns the
 * checked Project, or RESULT_CANCELED when none is checked.
 */
package im.tower.android.select;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import im.tower.android.ApiClient;
import im.tower.android.H;
import im.tower.android.R;
import im.tower.android.api.ProjectApi;
import im.tower.android.models.Project;
import im.tower.android.util.LOG;

import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//ONLY SUPPORTS SINGLE_CHOICE_MODE
public class SelectProjectActivity extends SelectActivity {
	public static final String TAG = "SelectProjectActivity";
	private ArrayList<Project> mProjects;
	/**
	 * Separate from the base class's mAdapter, which this class never assigns.
	 */
	private OptionsAdapter mAdapter;
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Forces single choice whatever the choice_mode extra says; the done listener relies on
		// getCheckedItemPosition, which fits that mode.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
		mProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void setupList() {
		String url = "/teams/" + H.getCurrentTeam().getGuid() + "/projects";
        ApiClient.getInstance().get(url, null, new JsonHttpResponseHandler() {		

			@Override
			public void onSuccess(int code, Header[] headers, JSONArray jsonAry) {
				mProjects = new ArrayList<Project>();
				int size = jsonAry.length();
				// Decoding stops at the first bad entry and keeps the projects decoded before it.
				for (int i = 0; i < size; i++) {
					Project project;
					try {
						JSONObject obj = jsonAry.getJSONObject(i);
						project = ProjectApi.DecodefromJson(obj);
						mProjects.add(project);
					} catch (JSONException e) {
						LOG.e(SelectProjectActivity.TAG, "setupList JSONException", e);
						break;
					}
				}
				// The adapter is set only here, because the list has nothing to show until the
				// response arrives.
				mAdapter = new OptionsAdapter();
				setListAdapter(mAdapter);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,String response, Throwable e) {
				int res_string_id;
				// Exceptions are matched by exact class, so a subclass of either one gets the
				// generic client error message.
				if(HttpResponseException.class == e.getClass()){
					res_string_id = R.string.error_500;
				}else if(UnknownHostException.class == e.getClass()){
					res_string_id = R.string.error_connection;
				}else{
					res_string_id = R.string.error_client;
				}
				Toast.makeText(SelectProjectActivity.this, res_string_id, Toast.LENGTH_SHORT).show();
				H.l(response, "performLogin", e);
			}
			
			@Override
			public void onFinish() {
				mProgressBar.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected View.OnClickListener getDoneButtonOnClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent data = new Intent();
				// No header view is added here, so the checked list position is the project index
				// itself.
				int pos = getListView().getCheckedItemPosition();
				if (ListView.INVALID_POSITION == pos) {
					setResult(Activity.RESULT_CANCELED, data);
				} else {
					Project project = mAdapter.getItem(pos);
					data.putExtra("project", project);
					setResult(Activity.RESULT_OK, data);
				}
				finish();
			}
		};
	}

	private class OptionsAdapter extends ArrayAdapter<Project> {

		public OptionsAdapter() {
			super(SelectProjectActivity.this, R.layout.select_activity_li);
		}

		public int getCount() {
			return mProjects.size();
		}

		public Project getItem(int position) {
			return mProjects.get(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row every time, ignoring convertView, and tags it with the project
			// guid.
			View rootView = mLayoutInflater.inflate(
					R.layout.select_activity_li, parent, false);
			Project project = getItem(position);
			TextView textView = (TextView) rootView
					.findViewById(R.id.textView1);
			textView.setText(project.getName());
			rootView.setTag(project.getGuid());
			return rootView;
		}

	}

}
