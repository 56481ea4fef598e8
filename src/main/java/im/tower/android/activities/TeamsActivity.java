/*
 * Shows the user's teams in a ListView with inflated header and footer rows and lets the user pick
 * one. onCreate builds the adapter from H.getTeams(). Each onResume asks ApiClient to refresh the
 * teams, and its callback reloads the adapter from H.getTeams() again. Tapping a row either makes
 * that team current in H and restarts ContainerActivity in a cleared task, or just finishes when
 * it already is current. If the adapter's backing list is null, getCount clears the user and
 * routes to LoginActivity.
 */
package im.tower.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import im.tower.android.ApiClient;
import im.tower.android.H;
import im.tower.android.R;
import im.tower.android.models.Team;

import java.io.IOException;

public class TeamsActivity extends BaseActivity {

    private TeamsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teams);
        final ListView listView = (ListView) findViewById(R.id.listView);

        // header
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View listHeader = inflater.inflate(R.layout.activity_teams_header, (ViewGroup) findViewById(R.id.header_layout_root));
        listView.addHeaderView(listHeader);

        // footer
        View listFooter = inflater.inflate(R.layout.activity_teams_footer, (ViewGroup) findViewById(R.id.footer_layout_root));
        listView.addFooterView(listFooter);

        mAdapter = new TeamsAdapter(this);
        listView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The callback gets no data; it rereads the stored teams, and clearing first keeps rows
        // from being duplicated on every resume.
        ApiClient.getInstance().refreshTeams(this, new Runnable() {
            @Override
            public void run() {
                mAdapter.clear();
                mAdapter.addAll(H.getTeams());
            }
        });
    }

    public class TeamsAdapter extends ArrayAdapter<Team> {

        private final Context mContext;

        public TeamsAdapter(Context context) {
            // H.getTeams() becomes the backing list; when it is null, the failure shows up as the
            // NullPointerException caught in getCount below.
            super(context, android.R.layout.simple_list_item_1, H.getTeams());
            mContext = context;
        }

        @Override
        public int getCount(){
            int cnt = 0;
            try {
                cnt = super.getCount();
            }catch (NullPointerException npe) {
                H.clearUser();
                Intent intent = new Intent(getContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            return cnt;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup list) {

            final Team team = this.getItem(position);

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.activity_teams_li, list, false);
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean reload = false;

                    try {
                        Team currentTeam = H.getCurrentTeam();
                        // Picking another team replaces the stored current team and forces a full
                        // restart; an IOException leaves reload false, so the activity just
                        // finishes.
                        if (!team.equals(currentTeam)) {
                            H.clearCurrentTeam();
                            H.setCurrentTeam(team);
                            reload = true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (reload) {
                        Intent intent = new Intent(mContext, ContainerActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mContext.startActivity(intent);
                    } else {
                        finish();
                    }
                }
            });

            TextView txtV = (TextView) view.findViewById(R.id.textView);
            txtV.setText(team.getName());

            Team currentTeam = H.getCurrentTeam();
            // Only the current team's row is marked activated; with no current team, each row
            // keeps its inflated state.
            if (currentTeam != null) {
                view.setActivated(currentTeam.equals(team));
            }

            return view;
        }
    }
}
