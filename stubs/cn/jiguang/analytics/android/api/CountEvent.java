// Stand-in for the JAnalytics SDK's CountEvent: a counted event with its id.
package cn.jiguang.analytics.android.api;

public class CountEvent extends Event {
    private final String eventId;

    public CountEvent(String eventId) {
        this.eventId = eventId;
    }
}
