/*
 * Fetches the widget's to-do list on a background thread, and yields null when no current team is
 * set. It reloads every time it is started, so each start() on the widget brings fresh data.
 */
package im.tower.android.widget.todo;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import im.tower.android.H;
import im.tower.android.widget.WidgetService;

import java.util.List;

public class TodoLoader extends AsyncTaskLoader<List<Todo>>
{

    private static final String TAG = "TodoLoader";

    public TodoLoader(Context context, int widgetId) {
        super(context);
    }

    @Override
    public List<Todo> loadInBackground() {
        return H.hasCurrentTeam() ? WidgetService.getTodos() : null;
    }

    @Override
    protected void onStartLoading() {
        // Forces a new load on every start, because no earlier result is kept to deliver instead.
        forceLoad();
    }

}
