// Stand-in for the JAnalytics SDK's event base: an event's key-value pairs.
package cn.jiguang.analytics.android.api;

import java.util.HashMap;
import java.util.Map;

public abstract class Event {
    private final Map<String, String> values = new HashMap<>();

    public Event addKeyValue(String key, String value) {
        values.put(key, value);
        return this;
    }
}
