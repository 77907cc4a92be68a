// Stand-in for the JAnalytics SDK's LoginEvent: a login with its method and outcome.
package cn.jiguang.analytics.android.api;

public class LoginEvent extends Event {
    private final String method;
    private final boolean success;

    public LoginEvent(String method, boolean success) {
        this.method = method;
        this.success = success;
    }
}
