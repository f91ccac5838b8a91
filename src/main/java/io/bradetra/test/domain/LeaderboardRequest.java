/*
 * Request for a leaderboard: the user ID and the selected month, taken from the date argument
 * exactly as given.
 */
package io.bradetra.test.domain;

public class LeaderboardRequest {
    private String userID;
    private String monthSelected;

    public LeaderboardRequest(String userID, String date) {
        this.userID = userID;
        this.monthSelected = date;
    }

    public String getUserID() {
        return userID;
    }

    public String getMonthSelected() {
        return monthSelected;
    }
}
