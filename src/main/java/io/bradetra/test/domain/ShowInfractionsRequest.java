/*
 * Carries a user ID and a selected month for an infractions request, both stored as given strings
 * with no checking or parsing.
 */
package io.bradetra.test.domain;

public class ShowInfractionsRequest {
	private String userID;
	private String monthSelected;
	
	public ShowInfractionsRequest(String userID, String monthSelected) {
		this.userID = userID;
		this.monthSelected = monthSelected;
	}

	public String getUserID() {
		return userID;
	}

	public String getMonthSelected() {
		return monthSelected;
	}
}
