/*
 * Records one span of a ping status: the status name, a server-format start time taken at
 * construction, and an end time set by stop.
 */
package io.bradetra.test.domain;

import io.bradetra.test.utils.DateUtility;

import java.util.Date;

public class PingEvent {

    private String status;
    private String fromTime;
    private String toTime;

    public PingEvent(PingStatusType status) {
        this.status = status.name();
        this.fromTime = DateUtility.serverFormat(new Date());
    }

    /**
     * Only the first call sets toTime; later calls keep that end.
     */
    public void stop() {
        if (toTime == null) {
            toTime = DateUtility.serverFormat(new Date());
        }
    }

    public String getStatus() {
        return status;
    }

    public String getFromTime() {
        return fromTime;
    }

    public String getToTime() {
        return toTime;
    }
}
