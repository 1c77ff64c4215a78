/*
 * Plain holder for one event or user record, which EventJsonBuilder turns into JSON; props starts
 * as an empty map.
 */
package app.core;

import java.util.HashMap;
import java.util.Map;

public class EventData {
    public String appKey;
    /** "event" or "user", set by EventUploader. */
    public String type;
    public String name;
    public Map<String, Object> props = new HashMap<>();
    /** When it happened, in milliseconds. */
    public long time;
}
