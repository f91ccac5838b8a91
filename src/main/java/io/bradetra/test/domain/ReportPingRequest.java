/*
 * Collects one day's status changes as PingEvents for a ping report. updateStatus opens and closes
 * events as the status changes, prepareToSend closes the newest event before sending, and
 * updateValues stamps the user, vehicle, beacon and send time.
 */
package io.bradetra.test.domain;

import io.bradetra.test.utils.DateUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReportPingRequest {

    private String userID;
    private String vin;
    private String beacon;
    private String datetime;
    /**
     * Never empty: the constructor adds the first event, and updateStatus clears the list only
     * right before adding a new event.
     */
    private List<PingEvent> pingEvents = new ArrayList<>();

    public ReportPingRequest(PingStatusType status) {
        pingEvents.add(new PingEvent(status));
    }

    public void updateValues(String userID, String vin, String beacon) {
        this.userID = userID;
        this.vin = vin;
        this.beacon = beacon;
        this.datetime = DateUtility.serverFormat(new Date());
    }

    public void updateStatus(PingStatusType status) {
        PingEvent currentEvent = pingEvents.get(pingEvents.size() - 1);
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
        calendar.setTime(DateUtility.serverParse(currentEvent.getFromTime()));
        int startYear = calendar.get(Calendar.YEAR);
        int startDay = calendar.get(Calendar.DAY_OF_YEAR);

        // Start a fresh event list when the last event began on an earlier day
        if (startYear < currentYear || (startYear == currentYear && startDay < currentDay)) {
            // The replacement keeps the old status but starts now, so events from an earlier day
            // are dropped.
            currentEvent = new PingEvent(PingStatusType.valueOf(currentEvent.getStatus()));
            pingEvents.clear();
            pingEvents.add(currentEvent);
        }
        // A different status closes the current event and opens another; the same status opens
        // another only if prepareToSend already closed the current one. ACTIVE followed by
        // updateStatus(RUNNING) leaves a closed ACTIVE event and an open RUNNING one.
        if (!currentEvent.getStatus().equals(status.name())) {
            currentEvent.stop();
            pingEvents.add(new PingEvent(status));
        } else if (currentEvent.getToTime() != null) {
            pingEvents.add(new PingEvent(status));
        }
    }

    public PingStatusType prepareToSend() {
        PingEvent currentEvent = pingEvents.get(pingEvents.size() - 1);
        currentEvent.stop();
        return PingStatusType.valueOf(currentEvent.getStatus());
    }

    public String getUserID() {
        return userID;
    }

    public String getVin() {
        return vin;
    }

    public String getBeacon() {
        return beacon;
    }

    public String getDatetime() {
        return datetime;
    }

    public List<PingEvent> getPingEvents() {
        return pingEvents;
    }
}
