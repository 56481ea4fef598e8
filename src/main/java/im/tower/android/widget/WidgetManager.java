package im.tower.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import im.tower.android.R;
import im.tower.android.widget.todo.TodoWidget;
import im.tower.android.widget.todo.TodoWidgetProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WidgetManager {
	public static final String TAG = "WidgetManager";

	private static WidgetManager mWidgetManager;
	/**
	 * Stays null until the first widget is created, so every reader checks for null first.
	 */
	private Map<Integer, TodoWidget> mWidgets;

	private WidgetManager() {

	}

	public static WidgetManager getInstance() {
		if (mWidgetManager == null) {
			mWidgetManager = new WidgetManager();
		}

		return mWidgetManager;
	}

	public synchronized void createWidgets(Context context, int[] widgetIds) {
		for (int widgetId : widgetIds) {
			getOrCreateWidget(context, widgetId);
		}
	}

	public synchronized void deleteWidgets(Context context, int[] widgetIds) {

		for (int widgetId : widgetIds) {
			TodoWidget widget = getTodoWidgetByWidgetId(widgetId);
			if (widget != null)
				widget.onDestroy();
			// The id is removed even when no widget object existed, so deleting an id the map
			// never held does no harm.
			remove(context, widgetId);
		}

		// With no widgets left (or none made yet in this process), the service is stopped.
		if (mWidgets == null || mWidgets.size() <= 0) {
			// no widget left
			Intent intent = new Intent(context, WidgetService.class);
			context.stopService(intent);
		}

	}

	public synchronized void updateWidgets(Context context, int[] widgetIds) {
		for (int widgetId : widgetIds) {

			TodoWidget widget = getTodoWidgetByWidgetId(widgetId);
			if (widget != null) {
				widget.start();
			}else{
                getOrCreateWidget(context, widgetId);
            }
		}
	}

	public synchronized void updateAllListWidgets(Context context) {
		ComponentName componentName = new ComponentName(context.getPackageName(), TodoWidgetProvider.class.getName());
		int[] widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);

		if(widgetIds == null || widgetIds.length == 0){
			context.stopService(new Intent(context, WidgetService.class));
		}else{
            updateWidgets(context, widgetIds);
			for(int widgetId : widgetIds)
				AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(widgetId, R.id.todo_list);
		}
	}

	public synchronized TodoWidget getOrCreateWidget(Context context,
			int widgetId) {

		TodoWidget widget = getTodoWidgetByWidgetId(widgetId);
		if (widget == null) {
			widget = new TodoWidget(context, widgetId);
			if (mWidgets == null)
				mWidgets = new ConcurrentHashMap<Integer, TodoWidget>();
			mWidgets.put(widgetId, widget);
		}

		// Also runs for a widget that already existed, so calling this for a known id restarts
		// that widget.
		widget.start();

		return widget;
	}

	public TodoWidget getTodoWidgetByWidgetId(int widgetId) {

		return mWidgets == null ? null : mWidgets.get(widgetId);
	}

	public Map<Integer, TodoWidget> getWidgets() {
		return mWidgets;
	}

	private synchronized void remove(Context context, int widgetId) {
		if (mWidgets != null)
			mWidgets.remove(widgetId);
	}
	
	public static void SyncDatafromTower(Context context){
		// With zero placed widgets no service is started, so nothing loads in the background.
		if (WidgetManager.getWidgetSize(context) > 0) {
			Intent syncTower = new Intent(
					WidgetService.ACTION_LOAD_TODOS);
			syncTower.setPackage(context.getPackageName());
			context.startService(syncTower);
		}
	}
	
	/**
	 * Counts the ids the platform has placed for the provider, which can differ from the map's
	 * size, for example before any factory has been created in this process.
	 */
	public static int getWidgetSize(Context context){
		ComponentName componentName = new ComponentName(context.getPackageName(), TodoWidgetProvider.class.getName());
		int[] widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);
		return widgetIds != null ? widgetIds.length : 0;
	}
}
