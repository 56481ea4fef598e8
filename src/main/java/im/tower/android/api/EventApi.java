/*
 * Maps a calendar event JSON object to an Event whose subject is the event text and whose content
 * is its date span in month-day form, tagged for the "calendar_events/show" path.
 */
package im.tower.android.api;

import im.tower.android.R;
import im.tower.android.models.Event;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EventApi {
    public static Event DecodefromJson(JSONObject o) throws JSONException {
        Event model = new Event();  
        model.setSubject(o.getString("content"));
        model.setStartsAt(o.getString("starts_at"));
        model.setEndsAt(o.getString("ends_at"));
        Date startsAt = Event.parseApiTimeStr(model.getStartsAt());
        Date endsAt = Event.parseApiTimeStr(model.getEndsAt());
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", Locale.CHINESE);
        String startsStr = sdf.format(startsAt);
        String endsStr = sdf.format(endsAt);
        // Equal month-day strings collapse to one date, e.g. starts 03-05 and ends 03-05 give
        // "03-05", while ends 03-07 gives "03-05 ~ 03-07". The year is not compared, so same-day
        // dates in different years also collapse.
        if (startsStr.equals(endsStr)) {
            model.setContent(startsStr); 
        } else {
            model.setContent(startsStr + " ~ " + endsStr);
        }          
        model.setTypeRES(R.string.event);
        model.setPath("calendar_events/show");
        model.setContext("{ event: { guid: \"" + o.getString("guid") + "\" }}"); 
        model.setCreator(o.getJSONObject("creator").getString("nickname"));
        return model;
    }
}
