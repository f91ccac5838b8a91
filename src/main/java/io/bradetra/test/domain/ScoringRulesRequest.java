/*
 * Carries the user ID for a scoring rules request, kept exactly as given.
 */
package io.bradetra.test.domain;

public class ScoringRulesRequest {
    private String userID;

    public ScoringRulesRequest(String userID) {
        this.userID = userID;
    }

    public String getUserID() {
        return userID;
    }
}
