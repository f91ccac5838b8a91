/*
 * Payload for reporting a failure: user ID, app version, the method involved and a body. All four
 * are stored exactly as given, with no checks, and are read back through getters.
 */
package io.bradetra.test.domain;

public class ErrorRequest {
    private String userID;
    private String appVersion;
    private String method;
    private String body;

    public ErrorRequest(String userID, String appVersion, String method, String body) {
        this.userID = userID;
        this.appVersion = appVersion;
        this.method = method;
        this.body = body;
    }

    public String getUserID() {
        return userID;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getMethod() {
        return method;
    }

    public String getBody() {
        return body;
    }
}
