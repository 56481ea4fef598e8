/*
 * Drives the to-do home-screen widget and also supplies the rows of its list. start() runs the
 * loader, and onLoadComplete receives the result. onLoadComplete rebuilds the widget's top-level
 * views, stores the items in mData, pushes the layout, and then tells the list its data changed.
 * That makes the host call getCount and getViewAt, which read mData. setTodoCompleted edits mData
 * in place and triggers the same list refresh. Each row carries a fill-in intent whose URI encodes
 * a command and the to-do id. The list's service template merges that intent into a click.
 */
package im.tower.android.widget.todo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.Loader;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import im.tower.android.H;
import im.tower.android.R;
import im.tower.android.activities.ContainerActivity;
import im.tower.android.util.MenuIconBuilder;
import im.tower.android.widget.WidgetService;

import java.util.List;

public class TodoWidget implements RemoteViewsService.RemoteViewsFactory,
                                   Loader.OnLoadCompleteListener<List<Todo>>
{

    /**
     * The app-widget id this instance draws into. It is also the listener id passed to the loader.
     */
    public final int mWidgetId;
    
    private final TodoLoader mLoader;
    private final Context mContext;
    private final AppWidgetManager mWidgetManager;

    /**
     * Written only in onLoadComplete, and left null when no user is signed in. The row methods
     * read it, and setTodoCompleted changes its items' checked flags.
     */
    private List<Todo> mData;

    private static final String TAG = "TodoWidget";
    private RemoteViews main_views;

    public TodoWidget(Context context, int widgetId) {
        mContext = context;
        mWidgetManager = AppWidgetManager.getInstance(mContext);
        mWidgetId = widgetId;
        mLoader = new TodoLoader(context, mWidgetId);
        // Registering this object means every finished load calls onLoadComplete.
        mLoader.registerListener(widgetId, this);
    }

    public void start() {
        // Serializes concurrent start calls on this instance.
        synchronized (this) {
            mLoader.startLoading();
        }
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onLoadComplete(Loader<List<Todo>> loader, List<Todo> data) {
        // A new views object for each load, so actions and avatars do not pile up in it.
        main_views = new RemoteViews(mContext.getPackageName(), R.layout.todo_widget);
        
        Intent intent = new Intent(mContext, WidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
        // Putting the intent's own URI form into its data keeps intents for different widget ids
        // from comparing equal. Without it, the system could reuse one list adapter for several
        // widgets.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        main_views.setRemoteAdapter(R.id.todo_list, intent);
        
        Intent intent_template = new Intent(mContext, WidgetService.class);
        // Row clicks start WidgetService through this template, each with the row's fill-in data
        // and type added.
        PendingIntent pending_template = PendingIntent.getService(mContext, 0, intent_template, PendingIntent.FLAG_UPDATE_CURRENT);
        main_views.setPendingIntentTemplate(R.id.todo_list, pending_template);
        
        
        Intent activity_intent = new Intent(mContext, ContainerActivity.class);
        activity_intent.putExtra("menu_id", "me");
        activity_intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        // Request code 7 keeps this PendingIntent separate from the one made with code 0 for the
        // empty-state text. Otherwise FLAG_UPDATE_CURRENT would make them one.
        setActivityIntent(main_views, 7, R.id.widget_bar, activity_intent);
        
        // The default empty-state text, replaced by the login prompt when no user is signed in.
        String info = mContext.getString(R.string.todo_widget_today_no_todos);
        if (H.hasUser()) {
            mData = data;
            // Avatar loading is synchronous; any failure is caught so the widget still updates
            // with the layout's icon.
            try {
                DisplayImageOptions options = H.getImageOptionsBuilder()
                	.build();
                // getDimension returns pixels as a float. The value is truncated to an int and
                // used for a square target size.
                int w  = (int) mContext.getResources().getDimension(R.dimen.todo_widget_icon);
                ImageSize targetSize = new ImageSize(w, w);
                ImageLoader imageLoader = ImageLoader.getInstance();
        	    Bitmap bitmap = imageLoader.loadImageSync(H.getUserAvatar(), targetSize, options);
                main_views.setImageViewBitmap(R.id.widget_icon, MenuIconBuilder.toRoundBitmap(bitmap));
        	}
        	catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        else {
            mData = null;
            info = mContext.getString(R.string.widget_no_login);
            main_views.setImageViewResource(R.id.widget_icon, R.drawable.ic_launcher);
        }

        
        if (mData == null || mData.size() == 0) {
            main_views.setViewVisibility(R.id.tap_to_configure, View.VISIBLE);
            main_views.setTextViewText(R.id.tap_to_configure, info);
            setActivityIntent(main_views, 0, R.id.tap_to_configure, activity_intent);
            main_views.setViewVisibility(R.id.todo_list, View.GONE);
        }
        else {
            main_views.setViewVisibility(R.id.tap_to_configure, View.GONE);
            main_views.setViewVisibility(R.id.todo_list, View.VISIBLE);
        }
        
        mWidgetManager.updateAppWidget(mWidgetId, main_views);
        // After the new layout is in place, this makes the host re-read the rows through getCount
        // and getViewAt.
        mWidgetManager.notifyAppWidgetViewDataChanged(mWidgetId, R.id.todo_list);
        
    }

    /**
     * Sets completed on every item whose id equals guid, so each item needs a non-null id. Nothing
     * happens before the first load or while signed out.
     */
    public void setTodoCompleted(String guid, boolean completed) {
        if (mData != null) {
            for(int i=0; i<mData.size();i++) {
            	Todo tw = mData.get(i);
            	if (tw.id.equals(guid)) {
            		tw.checked = completed;
            	}
            }

            // Only the list is refreshed; the top-level layout stays as it was.
            mWidgetManager.notifyAppWidgetViewDataChanged(mWidgetId, R.id.todo_list);
        }
        
    }
    
    @Override
    public void onDestroy() {
        if (mLoader != null) {
            mLoader.stopLoading();
        }
    }

    @Override
    public void onDataSetChanged() {
    }

    @Override
    public int getCount() {
        return (mData == null) ? 0 : mData.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.todo_widget_li);
        // A position past the end of mData, as when the list shrank between count and fetch, gets
        // a blank row.
        if (mData != null && mData.size() > position) {
        	Todo tw = mData.get(position);

        	boolean checked = tw.checked;
        	if (!checked) {
                rv.setTextViewText(R.id.textView2, tw.title);
                rv.setImageViewResource(R.id.checkBox1, R.drawable.widget_checkbox_new);
        	}
        	else {
	        	String title = tw.title;
	            Spannable WordtoSpan = new SpannableString(title);        
	            // The strikethrough covers the whole title. For example, a five-character title
	            // gets a span from 0 to 5.
	            WordtoSpan.setSpan(new StrikethroughSpan(), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	            
	        	rv.setTextViewText(R.id.textView2, WordtoSpan);
                rv.setImageViewResource(R.id.checkBox1, R.drawable.widget_checkbox_done);
        	}
        	
        	rv.setTextViewText(R.id.textView3, tw.project_name);
        	
        	// view item
        	setFillInIntent(rv, R.id.todo_widget_item, WidgetService.COMMAND_URI, "view_todo", tw.id);
        	
        	// check item
        	setFillInIntent(rv, R.id.checkBox1, WidgetService.COMMAND_URI, "check_todo", tw.id, String.valueOf(tw.checked));
        }
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // The host shows this while it builds rows.
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_loading);
        rv.setTextViewText(R.id.loading_text, mContext.getString(R.string.widget_loading));
        return rv;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private void setActivityIntent(RemoteViews rv, int requestCode, int button, Intent intent) {
        // addFlags ORs the bits in, so applying it twice to the same intent, as onLoadComplete
        // does, changes nothing.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending_intent = PendingIntent.getActivity(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(button, pending_intent);
    }  
    
    private void setFillInIntent(RemoteViews rv, int partId, Uri base, String... action_strs) {
        final Intent fill_intent = new Intent();
        Uri.Builder uriBuilder = base.buildUpon();
        // Each string becomes one path segment in the order given, so the argument order sets the
        // URI shape.
        for (String action : action_strs) {
            uriBuilder.appendPath(action);
        }
        // The fixed MIME type and this URI form the fill-in data that is merged into the list's
        // PendingIntent template.
        fill_intent.setDataAndType(uriBuilder.build(), "im.tower.android/widget_data");
        rv.setOnClickFillInIntent(partId, fill_intent);
    }
    
    
    
}
