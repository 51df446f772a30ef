/*
 * Gives each subclass test a fresh BackendServer, started before and stopped after every test,
 * with its own empty store folder under the rule's temporary folder. A test may call serve again
 * with a file from dataWith to swap in changed data. until and started then let it wait on the
 * main looper for the app's response.
 */
package com.oblabex.affectlab.Activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.oblabex.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs each test against the backend stand-in, made the JVM's proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
    static final Path DATA = Paths.get("stubs/server/backend-data.json");
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    BackendServer backend;
    Path store;

    @Before
    public void startBackend() throws Exception {
        serve(DATA);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    void serve(Path data) throws Exception {
        // Stops the backend started before the test, so only one serves at a time.
        if (backend != null) backend.stop();
        store = tmp.newFolder().toPath();
        backend = BackendServer.start(0, data, store);
        backend.useAsProxy();
    }

    /** A copy of the shipped data file with one text replaced. */
    Path dataWith(String from, String to) throws Exception {
        Path copy = tmp.newFile().toPath();
        // Every occurrence is replaced, reading and writing UTF-8; a text that is not found leaves
        // an identical copy.
        Files.write(copy, new String(Files.readAllBytes(DATA), "UTF-8").replace(from, to).getBytes("UTF-8"));
        return copy;
    }

    /** Runs the main looper in step with real time until done holds, 10 s at most. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // 200 passes of 50 ms make the 10 s. On timeout it just returns, so the caller's next
        // assertion is what fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The next activity the app starts, waiting for it up to 10 s; null if none. */
    static Intent started() throws InterruptedException {
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // peek only waits; get then takes the intent off the queue, so the next call sees the next
        // activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
