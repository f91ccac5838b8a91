package io.bradetra.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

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
     * Runs the enqueued unique work named after the worker class, as the job scheduler does once it
     * is due.
     */
    public static void runWork(Class<?> worker) throws Exception {
        for (WorkInfo work : WorkManager.getInstance().getWorkInfosForUniqueWork(worker.getName()).get()) {
            if (work.getState() == WorkInfo.State.ENQUEUED) {
                WorkManagerImpl.getInstance().startWork(work.getId().toString());
            }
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
     * Runs a query on the database off the main thread, as Room requires, and returns its result.
     */
    public static <T> T inDatabase(Function<AppDatabase, T> query) throws Exception {
        return CompletableFuture.supplyAsync(() -> query.apply(AppDatabase.Companion.getInstance(RuntimeEnvironment.getApplication()))).get();
    }

    /**
     * Closes the database singleton, which outlives a test otherwise.
     */
    public static void closeDatabase() {
        AppDatabase.Companion.getInstance(RuntimeEnvironment.getApplication()).close();
    }
}
