/*
 * Carries a user's score together with the moment it was created. That moment is stored both as a
 * server-format date and as a month-year period.
 */
package io.bradetra.test.domain;

import io.bradetra.test.utils.DateUtility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UpdateScoreRequest {
    private String userID;
    private String date;
    private float score;
    private String period;

    public UpdateScoreRequest(String userID, float score) {
        this.userID = userID;
        this.score = score;

        // One Date feeds both fields, so the date and the period always describe the same instant.
        Date date = new Date();
        this.date = DateUtility.serverFormat(date);

        // MMyyyy gives a two-digit month followed by the four-digit year, six characters with no
        // separator; Locale.US keeps the digits ASCII.
        DateFormat formatter = new SimpleDateFormat("MMyyyy", Locale.US);
        this.period = formatter.format(date);
    }

    public String getUserID() {
        return userID;
    }

    public String getDate() {
        return date;
    }

    public float getScore() {
        return score;
    }

    public String getPeriod() {
        return period;
    }
}
