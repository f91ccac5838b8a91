package io.bradetra.test;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import fleetserver.FleetServer;
import io.bradetra.test.activities.MainActivity;
import io.bradetra.test.activities.SplashActivity;
import io.bradetra.test.domain.CreateEventRequest;
import io.bradetra.test.utils.SharedPreferenceUtils;

/**
 * The start example (README): starts the fleet server stand-in on loopback, opens the launcher activity
 * in Robolectric, the host here, logs in through its form with a seeded user and prints what the screens
 * show. Left out of the test run; run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        FleetServer server = FleetServer.start(8080);
        server.answer("createEvent", SharedPreferenceUtils.parseObjectToJson(
                new CreateEventRequest("U101", new Date(), 0, 0, 80, "EXCESSIVE_SPEEDING", "beacon", "vin", 5, 0, 5)));
        TestSupport.startWorkManager();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity launcher = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("== " + launcher.getClass().getSimpleName());
        print(launcher.getWindow().getDecorView(), "");

        ((EditText) launcher.findViewById(R.id.splash_email)).setText("tom@fleet.test");
        ((EditText) launcher.findViewById(R.id.splash_password)).setText("tom123");
        launcher.findViewById(R.id.splash_login_button).performClick();
        TestSupport.waitFor("the login", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        TestSupport.waitFor("the scorecard", () -> main.findViewById(R.id.loading_mask).getVisibility() != View.VISIBLE);
        System.out.println("== " + main.getClass().getSimpleName());
        print(main.getWindow().getDecorView(), "");
        server.stop();
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getText().length() == 0 && text.getHint() != null ? "[" + text.getHint() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
