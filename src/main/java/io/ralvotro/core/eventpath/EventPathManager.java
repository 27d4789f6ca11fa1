/*
 * Collects event entries in one static list shared by the whole process. Each entry holds a type,
 * a message and the current time in milliseconds. ErrorReportFactory takes a JSONArray snapshot
 * through getEventPath. Entries build up until clear is called, and every method is synchronized
 * on the class.
 */
package io.ralvotro.core.eventpath;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The event path (breadcrumbs among them) that error reports carry, oldest first.
 */
public class EventPathManager {

    private static final List<JSONObject> items = new ArrayList<>();

    public static synchronized void createEventPathItem(int type, String message) {
        Map<String, Object> item = new HashMap<>();
        item.put("type", type);
        item.put("message", message);
        item.put("time", System.currentTimeMillis());
        items.add(new JSONObject(item));
    }

    public static synchronized JSONArray getEventPath() {
        // Builds a new array from the list, so entries added later do not change a report that has
        // already been built.
        return new JSONArray(items);
    }

    public static synchronized void clear() {
        items.clear();
    }
}
