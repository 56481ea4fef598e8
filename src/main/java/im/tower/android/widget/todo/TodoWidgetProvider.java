/*
 * Forwards the home-screen widget callbacks to the WidgetManager singleton: updated ids go to
 * updateWidgets, removed ids go to deleteWidgets, and once no instance is left WidgetService is
 * stopped.
 */
package im.tower.android.widget.todo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import im.tower.android.widget.WidgetManager;
import im.tower.android.widget.WidgetService;

/**
 * The home-screen todo widget's receiver: hands placed, updated and removed widgets to
 * WidgetManager.
 */
public class TodoWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Several ids can arrive in one broadcast, and all of them go to WidgetManager in one
        // call.
        WidgetManager.getInstance().updateWidgets(context, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Lets WidgetManager drop what it holds for these ids.
        WidgetManager.getInstance().deleteWidgets(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // the last widget is gone
        context.stopService(new Intent(context, WidgetService.class));
    }
}
