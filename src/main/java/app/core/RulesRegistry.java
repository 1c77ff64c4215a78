/*
 * Hands out one rules object per app key, created on first request and kept for the life of the
 * process; callers change its maps and fid in place.
 */
package app.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Each app's rules: which field values are let in, which are dropped, and its fid. */
public class RulesRegistry {
    /**
     * A plain HashMap, so every access goes through the synchronized get.
     */
    private static final Map<String, RulesRegistry> registry = new HashMap<>();

    /** Field name to the only values let in; a field without a list, or with an empty one, passes. */
    public final Map<String, List<String>> passRules = new ConcurrentHashMap<>();
    /** Field name to the values that drop an event. */
    public final Map<String, List<String>> filterRules = new ConcurrentHashMap<>();
    /** Null until the caller sets it; nothing is sent without it. */
    public volatile String fid;

    /**
     * computeIfAbsent runs under the class lock, so two threads asking for a new key get the same
     * object.
     */
    public static synchronized RulesRegistry get(String appKey) {
        return registry.computeIfAbsent(appKey, key -> new RulesRegistry());
    }
}
