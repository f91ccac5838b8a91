/*
 * Launches SplashActivity with the location and usage-access grants either given or withheld, then
 * checks what follows. With the grants and no stored login, the login form shows. With a stored
 * login, MainActivity opens on a ScorecardFragment. Without the grants, a location request is made
 * first; once it is answered, even with a denial, the form shows and the usage-access settings
 * screen is started. The launch helper sets both grants together, so these tests never cover a
 * case where only one is given.
 */
package io.bradetra.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.bradetra.test.activities.MainActivity;
import io.bradetra.test.activities.SplashActivity;
import io.bradetra.test.application.BradeTraApplication;
import io.bradetra.test.fragments.ScorecardFragment;
import io.bradetra.test.utils.SharedPreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherWithoutStoredLoginShowsTheLoginForm() {
        SplashActivity splash = launch(true);

        // With both grants already in place, the launcher asks for no permission.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.findViewById(R.id.splash_email) instanceof EditText);
        assertTrue(splash.findViewById(R.id.splash_password) instanceof EditText);
        assertTrue(splash.findViewById(R.id.splash_login_button) instanceof Button);
    }

    @Test
    public void launcherWithStoredLoginOpensTheScorecard() {
        // commit writes synchronously, so the stored login is already there when the splash is
        // created. The value is encrypted just as the app stores it.
        BradeTraApplication.getInstance().getSharedPreferences().edit().putString(SharedPreferenceUtils.ENCRYPTED_LOGIN_KEY,
                SharedPreferenceUtils.encryptValue("{\"userId\":\"u1\",\"email\":\"ana@fleet.test\"}")).commit();

        SplashActivity splash = launch(true);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The MainActivity is built from the exact intent the splash started, so any extras it
        // carries reach the activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // ScorecardFragment is expected as the first fragment added.
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof ScorecardFragment);
    }

    @Test
    public void launcherWithoutTheGrantsAsksForLocationThenShowsTheFormAndOpensUsageAccessSettings() {
        SplashActivity splash = launch(false);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // The request must list fine location first, then coarse.
        assertArrayEquals(location, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        // The form is not shown while the permission request is still pending.
        assertNull(splash.findViewById(R.id.splash_email));

        // Both permissions are denied here, yet the launcher still shows the form and moves on to
        // usage access.
        splash.onRequestPermissionsResult(0, location, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertTrue(splash.findViewById(R.id.splash_email) instanceof EditText);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
    }

    /** Opens the launcher after the user has allowed location and usage access, or before either is allowed. */
    private static SplashActivity launch(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            // Only fine location is granted; that single grant is enough for the granted path.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // Usage access is an app-op, not a runtime permission. It is set for this app's uid and
        // package to MODE_ALLOWED when granted and MODE_DEFAULT otherwise.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
        // setup runs the activity through create, start and resume, so any request or redirect has
        // already happened when this returns.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }
}
