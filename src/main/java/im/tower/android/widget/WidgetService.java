package im.tower.android.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.RemoteViewsService;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;

import im.tower.android.H;
import im.tower.android.R;
import im.tower.android.TowerApplication;
import im.tower.android.activities.ContainerActivity;
import im.tower.android.api.TodoApi;
import im.tower.android.api.TodolistApi;
import im.tower.android.models.Todolist;
import im.tower.android.util.LOG;
import im.tower.android.view.TowerWebView;
import im.tower.android.widget.todo.Todo;
import im.tower.android.widget.todo.TodoWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetService extends RemoteViewsService {
	private static final String TAG = "WidgetService";

	public static final String ACTION_LOAD_TODOS = "im.tower.android.action.LOAD_TODOS";
	public static final String ACTION_CONNECTIVITY_CHANGE = "im.tower.android.action.CONNECTIVITY_CHANGE";
	public static final String COMMAND_VIEW_TODO = "view_todo";
	public static final String COMMAND_CHECK_TODO = "check_todo";
	
	public static final Uri COMMAND_URI = Uri.parse("widget://command/");
	public static final String LOCAL_STORAGE = "Local_data";
	public static final String WIDGET_DATA_MIME_TYPE = "im.tower.android/widget_data";
	public static final String ME = "me";
	/**
	 * One client is shared by loads and toggles. Headers added to it, such as Cookie and
	 * X-CSRF-Token, stay on it for later requests.
	 */
	private AsyncHttpClient client;
	@Override
	public void onCreate(){
		super.onCreate();
		client = new AsyncHttpClient();
		client.setUserAgent(TowerWebView.getUserAgent());
		// Loading runs on creation as well as on each LOAD_TODOS command, so the first start or
		// bind of the service also fetches data.
		loadTodosFromTower();
		setupSyncTowerAlarm();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// The alarm survives only when widgets remain placed and a team is current; otherwise it
		// is cancelled.
		if(WidgetManager.getWidgetSize(getBaseContext())>0){
			if(!H.hasCurrentTeam())//stop the sync alarm
				stopSyncTowerAlarm();
		}else{
			stopSyncTowerAlarm();
		}
	}
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {

		// -1 marks an intent with no widget id, and no factory is returned for it.
		int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				-1);

		return (widgetId == -1) ? null
				: WidgetManager.getInstance().getOrCreateWidget(this, widgetId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (ACTION_LOAD_TODOS.equals(action)) {
					// Only intents addressed to this package trigger work. START_NOT_STICKY is
					// returned either way, so the system does not restart the service after
					// killing it.
					if (intent.getPackage().equals(
								getBaseContext().getPackageName())) {
						loadTodosFromTower();
					}
					return START_NOT_STICKY;
				}else if(action.equals(ACTION_CONNECTIVITY_CHANGE)){
					if (intent.getPackage().equals(getBaseContext().getPackageName())){
						// Coming back online reloads and re-arms the alarm. Going offline cancels
						// the alarm so no periodic loads run without a network.
						if(isConnected(false)){
							loadTodosFromTower();
							setupSyncTowerAlarm();
							return START_NOT_STICKY;
						}else{
							// stop the sync
							stopSyncTowerAlarm();
							return START_NOT_STICKY;
						}
					}
				}
			}

			// Command URIs carry the command, the to-do id and, for toggles, the current state as
			// path segments, such as [check_todo, abc, true].
			Uri data = intent.getData();
			if (data != null) {
				final List<String> pathSegments = data.getPathSegments();
				if (pathSegments != null && pathSegments.size() >= 2) {
					final String command = pathSegments.get(0);
					if (command.equals(COMMAND_VIEW_TODO)) {
						// view the todo cards in tower
						Intent mIntent = new Intent(getBaseContext(), ContainerActivity.class);

						mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						mIntent.putExtra("menu_id", "me");
						mIntent.putExtra("path", "todos/"+pathSegments.get(1));
						startActivity(mIntent);
					} else if (command.equals(COMMAND_CHECK_TODO)) {
						if (isConnected(true)) {
							final String guid = pathSegments.get(1);
							// The segment holds the state shown before the tap, so the new state
							// is its negation. For check_todo/abc/true, to-do abc becomes
							// uncompleted and checkTodo sends /reopen.
							final boolean checked = Boolean.parseBoolean(pathSegments
									.get(2));
							// When widgets are live in this process, each one updates its own
							// list. Otherwise the cached JSON is edited and, if it changed, every
							// placed widget is told to reload.
							Map<Integer, TodoWidget> mWidgets = WidgetManager.getInstance().getWidgets();
							if (mWidgets != null) {
								for (Integer id : mWidgets
										.keySet())
									mWidgets.get(id).setTodoCompleted(guid, !checked);
							} else {
								List<Todo> todos = getTodos();
								for (Todo todo : todos) {
									if (todo.id.equals(guid))
										todo.checked = !checked;
								}
								if (saveTodos(todos)) {
									WidgetManager.getInstance()
											.updateAllListWidgets(
													getBaseContext());
								}
							}
							// The server request follows the local update, so the widget reflects
							// the tap before the network answers.
							checkTodo(guid, !checked);
						}
					}
				}
			}
		}
		return START_NOT_STICKY;
	}
	
	private void loadTodosFromTower() {

		// Without a current team, pending requests are cancelled, the cached to-dos are cleared
		// and the alarm is stopped. Widgets are then refreshed so they show no stale items.
		if(!H.hasCurrentTeam()){
			client.cancelRequests(getBaseContext(), true);
			SharedPreferences sp = TowerApplication.getInstance().getSharedPreferences(LOCAL_STORAGE, Context.MODE_PRIVATE);
			sp.edit().remove(ME).commit();
			
			stopSyncTowerAlarm();
			WidgetManager.getInstance().updateAllListWidgets(getBaseContext());
			return;
		}
		
		// An offline load returns without touching the cache, so widgets keep the last saved list.
		if(!isConnected(false)){
			return;
		}
		
		final String url = TowerWebView.getMobileAppPath("me.json");
		client.addHeader("Cookie", H.getCookie(url));
		final JsonHttpResponseHandler handler = new JsonHttpResponseHandler(){
			// This field starts null, so the first failure retries once against a fixed host. A
			// failure of that retry finds the field already set and stops.
			private String url;
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {

					ArrayList<Todo> todos = new ArrayList<Todo>();

					JSONArray new_todos = response.getJSONArray("new_todos");
					JSONArray today_todos = response.getJSONArray("today_todos");
					JSONArray next_todos = response.getJSONArray("next_todos");
					JSONArray later_todos = response.getJSONArray("later_todos");

					// Lists are appended in the order new, today, next, later. Every entry of
					// today_todos is kept, while the other three keep only entries due today.
					getTodayTodos(new_todos, todos, false);
					getTodayTodos(today_todos, todos, true);
					getTodayTodos(next_todos,todos,false);
					getTodayTodos(later_todos,todos,false);
					if (saveTodos(todos)) {
						WidgetManager.getInstance().updateAllListWidgets(
								getBaseContext());
					}


				} catch (JSONException e) {
					// A missing array key aborts the whole load and leaves the cache as it was.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				LOG.e(TAG, "loadTodosFromTower onFailure");
				// retry once against the fallback host
				if(url == null){
					url = "https://beta4.app.example/mobile_app/me.json";
					client.get(getBaseContext(),url,this);
				}
			}
			
		};
		
		client.get(getBaseContext(), url, handler);
	}

	private void getTodayTodos(JSONArray todos, ArrayList<Todo> list, boolean today){
		if (todos == null || todos.length() == 0)
			return;
		
		final int length = todos.length();
		
 		for (int i = 0; i < length; i++) {
 			try{
 				JSONObject todoJson = todos
 						.getJSONObject(i);
 				im.tower.android.models.Todo mTodo = TodoApi
 						.DecodefromJson(todoJson);
 				boolean is_due_today = today?true:im.tower.android.models.Todo.isDueAtToday(mTodo);
 				
 				if (is_due_today) {
 					Todolist mTodolist = null;
 					if(!todoJson.isNull("todolist"))
 						mTodolist = TodolistApi
 							.DecodefromJson(todoJson
 									.getJSONObject("todolist"));
 					Todo todo = new Todo();
 					todo.checked = mTodo.getCompleted();
 					todo.project_name = mTodolist != null ? mTodolist.getSubject() : null;
 					todo.title = mTodo.getSubject();
 					todo.id = mTodo.getGuid();
 					list.add(todo);
 				}
 			}catch(JSONException e){
 				e.printStackTrace();
 				LOG.e(TAG, "getTodayTodos JSONException i = "+i);
 			}
 				
 		}
	}

	/**
	 * Serialises the list with Gson and compares it with the stored string. It writes and returns
	 * true only when the two differ or nothing was stored, so an identical reload causes no widget
	 * refresh. It is synchronized on the class so concurrent saves cannot interleave their read
	 * and write.
	 */
	public static synchronized boolean saveTodos(List<Todo> todos) {
		boolean changed = false;
		SharedPreferences sp = TowerApplication.getInstance().getSharedPreferences(LOCAL_STORAGE, Context.MODE_PRIVATE);
		String me = new Gson().toJson(todos);
		String temp = sp.getString(ME, null);
		if (temp == null || !temp.equals(me)) {
			sp.edit().putString(ME, me).commit();
			changed = true;
		}
		return changed;
	}

	public static List<Todo> getTodos() {
		String me = TowerApplication.getInstance().getSharedPreferences(LOCAL_STORAGE, Context.MODE_PRIVATE)
				.getString(ME, null);

		return Todo.getTodos(me);
	}

	private void setupSyncTowerAlarm()
	{
		Context context = TowerApplication.getInstance();
		AlarmManager almgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// 15 * 60 * 1000 = 900000 ms, and the first trigger comes one interval from now.
		// ELAPSED_REALTIME alarms do not wake the device, so a sleeping device delivers the load
		// later.
		long trigger = 15 * 60 * 1000;// 15 minutes
		almgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + trigger, trigger, getSyncTowerIntent());
	}
	
	private PendingIntent getSyncTowerIntent(){
		Intent syncTower = new Intent(
				WidgetService.ACTION_LOAD_TODOS);
		syncTower.setPackage(getPackageName());
		// The action, package and request code 0 are the same on every call, so the PendingIntent
		// built here matches the one armed earlier and cancel can remove it.
		return PendingIntent.getService(getBaseContext(), 0, syncTower, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private void stopSyncTowerAlarm()
	{
		Context context = TowerApplication.getInstance();
		AlarmManager almgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		almgr.cancel(getSyncTowerIntent());
	}
	
	/**
	 * A connecting network counts as connected. show only controls whether a toast reports the
	 * missing connection.
	 */
	private boolean isConnected(boolean show){
		Context context = TowerApplication.getInstance();
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = (activeNetwork != null && activeNetwork
				.isConnectedOrConnecting());
		if (!isConnected && show)
			Toast.makeText(context, R.string.error_no_connection, Toast.LENGTH_SHORT)
					.show();
		return isConnected;
	}

	private void checkTodo(String guid, final boolean checked) {

		String api = "/reopen";
		if (checked)
			api = "/complete";
		final String check_url = TowerWebView.getMobileAppPath("todos") + "/"
				+ guid + api;
		final String todo_url = TowerWebView.getMobileAppPath("todos") + "/"
				+ guid;

		String cookie = H.getCookie(todo_url);
		client.setUserAgent(TowerWebView.getUserAgent());
		client.addHeader("Cookie", cookie);
		final String initialCsrf;
		// The token is read from the cookie. For a=1; _csrf_token=xyz; b=2, the text after the key
		// is xyz; b=2, and cutting at the first semicolon leaves xyz.
		int index = cookie.indexOf("_csrf_token=");
		if (index == -1)
			initialCsrf = null;
		else {
			String temp_csrf = cookie.substring(index
						+ ("_csrf_token=").length());
			int end = temp_csrf.indexOf(";");
			initialCsrf = end == -1 ? temp_csrf : temp_csrf.substring(0, end);
			LOG.d(TAG,"get csrf from cookie");
			client.addHeader("X-CSRF-Token", initialCsrf);
		}
		
		
		// without a csrf token in the cookie, fetch the todo page first and read the token from it
		TextHttpResponseHandler handler = new TextHttpResponseHandler() {
			// Set once the token is taken from the page, so the second onSuccess, for the post
			// sent with this same handler, goes to the reload branch.
			boolean has_csrf = false;
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, String response) {
		    	// Success of the post, whether sent directly or after the page fetch, reloads all
		    	// data from the server so the widgets match its state.
		    	if((initialCsrf==null)&&(!has_csrf)){
			    	Pattern mPattern = Pattern.compile("content=\".*\" name=\"csrf-token");
			    	Matcher mMatcher = mPattern.matcher(response);
			    	
			    	if(mMatcher.find()){
			    		String csrf = mMatcher.group();
				    	// Strips the fixed prefix and suffix from the match, so content="tok"
				    	// name="csrf-token yields tok.
				    	csrf = csrf.substring("content=\"".length(), csrf.length() - "\" name=\"csrf-token".length());
				    	has_csrf = true;
				    	client.addHeader("X-CSRF-Token", csrf);
				    	client.post(getBaseContext(), check_url, null, this);
			    	}
			    	mMatcher.reset();
		    	}else
		    		WidgetManager.SyncDatafromTower(getBaseContext());
		    }
		    
		    @Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
		        // Any failed get or post reverses the local toggle in each live widget.
		        Toast.makeText(getBaseContext(), R.string.error_connection, Toast.LENGTH_SHORT).show();
		        Map<Integer, TodoWidget> mWidgets = WidgetManager.getInstance().getWidgets();
		        if (mWidgets == null)
		        	return;
		        Set<Integer> keys = mWidgets.keySet();
		        for (Integer id : keys) 
		        	mWidgets.get(id).setTodoCompleted(guid, !checked);
		    }
		};
		if (initialCsrf == null)
			client.get(getBaseContext(), todo_url, handler);
		else
			client.post(getBaseContext(), check_url, null, handler);
	}
	
}
