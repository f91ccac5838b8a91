/*
 * Robolectric tests of RestApiManager's request queue, run against a FleetServer on port 8080.
 * Each test sets the state of every NetworkInfo that ConnectivityManager reports in order to fake
 * connectivity. It then sends CreateEventRequests through the application's RestApiManager and
 * watches two things: the requests the server received, and the queue stored under
 * ENCRYPTED_SERVICE_QUEUE_KEY in the application's SharedPreferences. The queue counts as empty
 * once that key has been removed.
 */
package io.bradetra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import fleetserver.FleetServer;
import io.bradetra.test.application.BradeTraApplication;
import io.bradetra.test.domain.CreateEventRequest;
import io.bradetra.test.services.RestApiManager;
import io.bradetra.test.utils.SharedPreferenceUtils;

/** RestApiManager's offline request queue against the fleet server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RequestQueueTest {
    @Test
    public void queueSendsOnceConnectedAndReportsARequestFailingEveryTry() throws Exception {
        // Started before anything is queued so every try reaches it; it is stopped in finally so
        // the port is free for the next test.
        FleetServer server = FleetServer.start(8080);
        try {
            // RestApiManagers made by earlier tests check the queue once, 5 s after they were made,
            // through BradeTraApplication.getInstance(): this test's preferences
            Thread.sleep(5_000);
            BradeTraApplication application = BradeTraApplication.getInstance();
            SharedPreferences preferences = application.getSharedPreferences();
            NetworkInfo[] networks = ((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo();
            // With every network disconnected, the two requests below go into the queue instead of
            // to the server.
            setConnection(networks, NetworkInfo.State.DISCONNECTED);
            RestApiManager restApiManager = application.getRestApiManager();

            restApiManager.requestCreateEvent(event("U101"));
            restApiManager.requestCreateEvent(event("U999")); // unknown to the server: "invalid" at every try

            String queue = preferences.getString(SharedPreferenceUtils.ENCRYPTED_SERVICE_QUEUE_KEY, null);
            // The stored value does not contain the user ID in plain text, but its decrypted form
            // does, so the queue is kept encrypted.
            assertFalse(queue.contains("U101"));
            assertTrue(SharedPreferenceUtils.decryptValue(queue).contains("U101"));
            // Nothing reached the server while offline.
            assertTrue(server.received("createEvent").isEmpty());

            setConnection(networks, NetworkInfo.State.CONNECTED);
            // One stored event means the accepted request went through on its first try.
            TestSupport.waitFor("the queued event", () -> server.data().getAsJsonArray("events").size() == 1);
            // The createEvent totals 2, 3 and 4 are awaited one after another, so each try is seen
            // on its own.
            for (int sent = 2; sent <= 4; sent++) { // one try each 5 s
                // A lambda may only capture an effectively final variable, hence this copy of the
                // loop counter.
                final int tries = sent;
                TestSupport.waitFor("try " + tries, () -> server.received("createEvent").size() == tries);
            }
            // After its last try the rejected request is reported once through reportError and
            // dropped, which empties the queue.
            TestSupport.waitFor("the error report", () -> server.received("reportError").size() == 1);
            TestSupport.waitFor("the emptied queue", () -> !preferences.contains(SharedPreferenceUtils.ENCRYPTED_SERVICE_QUEUE_KEY));
            assertTrue(server.received("reportError").get(0).toString().contains("U999"));
            // 4 = one send of the accepted request plus three tries of the rejected one, with no
            // fourth try after the report.
            assertEquals(4, server.received("createEvent").size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRequestFailingOnlineIsQueuedAndOneEnqueuedWhileTheQueueSendsIsKept() throws Exception {
        Thread.sleep(5_000); // as above
        BradeTraApplication application = BradeTraApplication.getInstance();
        SharedPreferences preferences = application.getSharedPreferences();
        // Connected, but no server is listening yet, so the request below is attempted online and
        // fails.
        setConnection(((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo(), NetworkInfo.State.CONNECTED);
        RestApiManager restApiManager = application.getRestApiManager();

        restApiManager.requestCreateEvent(event("U101")); // online, while the server is down
        // The failed online request ends up in the queue.
        TestSupport.waitFor("the failed event queued", () -> preferences.contains(SharedPreferenceUtils.ENCRYPTED_SERVICE_QUEUE_KEY));
        FleetServer server = FleetServer.start(8080);
        try {
            // the queue sends it again; another event comes before the main looper takes that answer
            for (int i = 0; i < 500 && server.received("createEvent").isEmpty(); i++) {
                Thread.sleep(20);
            }
            // Enqueued while the queue is in the middle of a send; the waits below pass only if
            // finishing that send does not clear this request.
            restApiManager.requestCreateEvent(event("U102"));
            TestSupport.waitFor("both events", () -> server.data().getAsJsonArray("events").size() == 2);
            // The key disappears only after both events have been delivered.
            TestSupport.waitFor("the emptied queue", () -> !preferences.contains(SharedPreferenceUtils.ENCRYPTED_SERVICE_QUEUE_KEY));
        } finally {
            server.stop();
        }
    }

    /**
     * Builds an event stamped with the current time for the given user; every other field is
     * fixed, so the user ID is what tells queued events apart.
     */
    private static CreateEventRequest event(String userID) {
        return new CreateEventRequest(userID, new Date(), 0, 0, 30, "HARD_TURN", "beacon", "vin", 2, 0, 5);
    }

    /**
     * Every reported network is changed, so whichever one the app checks shows the given state.
     */
    private static void setConnection(NetworkInfo[] networks, NetworkInfo.State state) {
        for (NetworkInfo network : networks) {
            shadowOf(network).setConnectionStatus(state);
        }
    }
}
