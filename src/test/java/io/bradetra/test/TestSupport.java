package io.bradetra.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerInitializer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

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
}
