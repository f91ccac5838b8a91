package io.bradetra.test.domain;

/**
 * Outcome of one REST call: the server's message, status ("success", "invalid" or, for a failure
 * on the app side, "exception") and its data as raw JSON text, which may be null.
 */
public class ServiceResponse {
    private String message;
    private String status;
    private String data;

    public ServiceResponse(String message, String status, String data) {
        this.message = message;
        this.status = status;
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public String getData() {
        return data;
    }
}
