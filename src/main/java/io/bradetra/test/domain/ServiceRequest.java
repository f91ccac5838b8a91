/*
 * Pairs a numeric path with a request body and counts how many times its try counter has been
 * read.
 */
package io.bradetra.test.domain;

public class ServiceRequest {
    private int path;
    private String body;
    private int tryCounter;

    public ServiceRequest(int path, String body) {
        this.path = path;
        this.body = body;
    }

    /**
     * Increments before returning, so the first call gives 1 and the second gives 2.
     */
    public int getTryCounter() {
        tryCounter++;

        return tryCounter;
    }

    public int getPath() {
        return path;
    }

    public String getBody() {
        return body;
    }
}
