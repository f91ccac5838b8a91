/*
 * Pairs a user id with a selected period string; the constructor's id and period become userID and
 * monthSelected.
 */
package io.bradetra.test.domain;

public class MainScreenRequest {
    private String userID;
    private String monthSelected;

    public MainScreenRequest(String id, String period) {
        userID = id;
        monthSelected = period;
    }

    public String getUserID() {
        return userID;
    }

    public String getMonthSelected() {
        return monthSelected;
    }
}
