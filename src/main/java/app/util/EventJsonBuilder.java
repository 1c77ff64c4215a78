/*
 * Turns one EventData into the JSON object that is stored and later sent.
 */
package app.util;

import app.core.EventData;

import org.json.JSONException;
import org.json.JSONObject;

public class EventJsonBuilder {
    /** The event's own fields at the top level, its properties in "props". */
    public static JSONObject build(EventData event) throws JSONException {
        JSONObject json = new JSONObject();
        // org.json removes a key that is put with a null value, so a null appKey, type or name is
        // left out of the object.
        json.put("appKey", event.appKey);
        json.put("type", event.type);
        json.put("name", event.name);
        json.put("time", event.time);
        json.put("props", event.props == null ? new JSONObject() : new JSONObject(event.props));
        return json;
    }
}
