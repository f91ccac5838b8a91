package io.bradetra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.bradetra.test.activities.MainActivity;
import io.bradetra.test.activities.SplashActivity;
import io.bradetra.test.application.BradeTraApplication;
import io.bradetra.test.fragments.ScorecardFragment;
import io.bradetra.test.utils.SharedPreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherWithoutStoredLoginShowsTheLoginForm() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.findViewById(R.id.splash_email) instanceof EditText);
        assertTrue(splash.findViewById(R.id.splash_password) instanceof EditText);
        assertTrue(splash.findViewById(R.id.splash_login_button) instanceof Button);
    }

    @Test
    public void launcherWithStoredLoginOpensTheScorecard() {
        BradeTraApplication.getInstance().getSharedPreferences().edit().putString(SharedPreferenceUtils.ENCRYPTED_LOGIN_KEY,
                SharedPreferenceUtils.encryptValue("{\"userId\":\"u1\",\"email\":\"ana@fleet.test\"}")).commit();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof ScorecardFragment);
    }
}
