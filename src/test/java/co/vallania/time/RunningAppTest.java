/*
 * Base for Robolectric tests that need the running app. Before each test it builds MainActivity
 * and takes it through setup, keeping the controller, the activity and its Capacitor Bridge in
 * fields for subclasses, and after each test it closes the controller. Its helper waits until a
 * plugin has started an activity for a result, and then until the bridge's plugin thread has
 * finished that call.
 */
package co.vallania.time;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Launches MainActivity before each test, as Android does, and closes it after. */
abstract class RunningAppTest {
    ActivityController<MainActivity> controller;
    MainActivity main;
    Bridge bridge;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        bridge = main.getBridge();
    }

    @After
    public void close() {
        controller.close();
    }

    /**
     * Waits for the activity that a plugin starts for a result from its own thread, and for that
     * thread to finish the call, as Android answers only after the start has returned.
     */
    ShadowActivity.IntentForResult awaitStartedForResult() {
        long deadline = System.currentTimeMillis() + 10_000;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(main).getNextStartedActivityForResult()) == null) {
            // Idling the main looper runs work posted there while the test thread polls, so a
            // start that goes through the main thread can show up.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) fail("no activity was started for a result");
            Thread.yield();
        }
        CountDownLatch pluginThreadDone = new CountDownLatch(1);
        // The countdown is queued on the bridge's plugin thread, so it runs only once that thread
        // has worked through what was queued before it.
        bridge.execute(pluginThreadDone::countDown);
        try {
            assertTrue(pluginThreadDone.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException interrupted) {
            throw new AssertionError(interrupted);
        }
        return started;
    }
}
