/*
 * Stands in for Capacitor's JavaScript side in tests. call builds a PluginCall with a fresh
 * callback id and a MessageHandler that records the plugin's answer, hands it to the bridge, and
 * returns an Answer. resolved and rejected then block on that Answer, running the main looper
 * while they wait. They return the result or the rejection message, and fail the test on the other
 * outcome or after ten seconds.
 */
package co.vallania.time;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Plays the web side: hands a PluginCall to the bridge, as Capacitor's JS does, and waits for its answer. */
final class WebSide {
    /**
     * Static and atomic, so every call in the test run gets a distinct callback id.
     */
    private static final AtomicInteger callbackIds = new AtomicInteger();

    private WebSide() {
    }

    static final class Answer {
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written on whatever thread the plugin answers from and read on the test thread, hence
         * volatile; the latch is released only after both writes.
         */
        private volatile PluginResult success;
        private volatile PluginResult error;

        /** Runs the main looper until the plugin answers; the plugins answer from other threads too. */
        private void await() {
            long deadline = System.currentTimeMillis() + 10_000;
            try {
                // Waiting in 5 ms slices and idling between them lets answers that pass through
                // the main thread arrive, while a plugin thread can release the latch at any
                // moment.
                while (!done.await(5, TimeUnit.MILLISECONDS)) {
                    shadowOf(Looper.getMainLooper()).idle();
                    if (System.currentTimeMillis() > deadline) fail("the plugin did not answer");
                }
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
            // One last idle runs main-thread work queued around the time the answer came.
            shadowOf(Looper.getMainLooper()).idle();
        }

        JSObject resolved() {
            await();
            if (error != null) fail("rejected: " + error);
            try {
                // A missing success result is read as an empty object.
                return success == null ? new JSObject() : new JSObject(success.toString());
            } catch (Exception parse) {
                throw new AssertionError(parse);
            }
        }

        String rejected() {
            await();
            assertNull("resolved: " + success, success);
            assertNotNull(error);
            try {
                return new JSObject(error.toString()).getString("message");
            } catch (Exception parse) {
                throw new AssertionError(parse);
            }
        }
    }

    static Answer call(Bridge bridge, String plugin, String method, JSObject data) {
        Answer answer = new Answer();
        MessageHandler handler = new MessageHandler(bridge, bridge.getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
                answer.success = success;
                answer.error = error;
                answer.done.countDown();
                // After being recorded, the response still goes on through the normal handler.
                super.sendResponseMessage(call, success, error);
            }
        };
        String callbackId = String.valueOf(callbackIds.incrementAndGet());
        bridge.callPluginMethod(plugin, method, new PluginCall(handler, plugin, callbackId, method, data));
        return answer;
    }

    static JSObject resolve(Bridge bridge, String plugin, String method, JSObject data) {
        return call(bridge, plugin, method, data).resolved();
    }

    static String reject(Bridge bridge, String plugin, String method, JSObject data) {
        return call(bridge, plugin, method, data).rejected();
    }
}
