/*
 * Request carrying only the user ID, stored as given.
 */
package io.bradetra.test.domain;

public class GetMonthsRequest {
    private String userID;

    public GetMonthsRequest(String userID) {
        this.userID = userID;
    }

    public String getUserID() {
        return userID;
    }
}
