package io.bradetra.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerInitializer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.function.BooleanSupplier;

import io.bradetra.test.activities.MainActivity;
import io.bradetra.test.activities.SplashActivity;
import io.bradetra.test.database.AppDatabase;

/**
 * What the tests share: the host's part of the start (WorkManager's provider), waiting for the app's
 * background work, and the state that lives on between tests in one sandbox.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Creates WorkManager's initialiser provider, as Android does at process start.
     */
    public static void startWorkManager() {
        try {
            WorkManager.getInstance();
        } catch (IllegalStateException notYetCreated) {
            Robolectric.setupContentProvider(WorkManagerInitializer.class, "io.bradetra.test.workmanager-init");
        }
    }

    /**
     * Idles the main looper until the condition holds; fails after ten seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Closes the database singleton, which outlives a test otherwise.
     */
    public static void closeDatabase() {
        AppDatabase.Companion.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    /** Fills the launcher's login form and presses its button; returns once the answer is handled. */
    public static SplashActivity logIn(String email, String password) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewGroup form = form(splash);
        ((EditText) form.getChildAt(0)).setText(email);
        ((EditText) form.getChildAt(1)).setText(password);
        form.getChildAt(2).performClick();
        waitFor("the login answer", () -> form.getChildAt(2).isEnabled());
        return splash;
    }

    public static ViewGroup form(SplashActivity splash) {
        return (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The item of MainActivity's menu with that title. */
    public static MenuItem menuItem(MainActivity main, String title) {
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }
}
