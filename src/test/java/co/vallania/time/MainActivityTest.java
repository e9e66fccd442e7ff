/*
 * Launches MainActivity under Robolectric to check what it sets up on start. It covers the three
 * plugins on its Capacitor bridge, the version dialog that returns on each launch until its
 * positive button is pressed, and the in-app update flow it starts. For the update tests, a shadow
 * swaps the Play Core manager factory for the library's FakeAppUpdateManager, whose state each
 * test sets before launching.
 */
package co.vallania.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.getcapacitor.Bridge;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The Play Store is a host these machines lack: its library's own fake answers in its place. */
    @Implements(AppUpdateManagerFactory.class)
    public static class ShadowAppUpdateManagerFactory {
        /**
         * Static, so each test using this shadow must assign it before launch; otherwise a value
         * left from an earlier test would be returned.
         */
        static FakeAppUpdateManager playStore;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            return playStore;
        }
    }

    @Test
    public void startsWithItsThreePluginsOnTheBridge() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            Bridge bridge = controller.get().getBridge();
            for (String plugin : new String[] {"ShareIntent", "DocumentScanner", "MeetingRecorder"}) {
                assertNotNull(plugin, bridge.getPlugin(plugin));
                // Prints the class behind each plugin name.
                System.out.println("MainActivity is running; on its bridge: " + bridge.getPlugin(plugin).getInstance().getClass().getName());
            }
        }
    }

    @Test
    public void versionDialogShowsUntilConfirmed() {
        AlertDialog dismissed = launchAndGetDialog();
        TextView message = dismissed.findViewById(android.R.id.message);
        assertEquals("설치 앱 버전: 1.0.0\n설치 빌드: 1\n패키지 ID: co.vallania.time", message.getText().toString());
        // Cancelling closes the dialog without confirming it, so the next launch shows it again as
        // a new dialog.
        dismissed.cancel();

        AlertDialog confirmed = launchAndGetDialog();
        assertTrue(confirmed != dismissed && confirmed.isShowing());
        confirmed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's queued work, so the confirmation is recorded before the next
        // launch.
        shadowOf(Looper.getMainLooper()).idle();

        // No dialog is shown on this launch, so the latest dialog is still the confirmed one.
        assertSame(confirmed, launchAndGetDialog());
    }

    @Test
    @Config(shadows = ShadowAppUpdateManagerFactory.class)
    public void availableUpdateStartsTheImmediateFlow() {
        ShadowAppUpdateManagerFactory.playStore = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        // Version code 2 is offered with the default update types, and the activity chooses the
        // immediate flow.
        ShadowAppUpdateManagerFactory.playStore.setUpdateAvailable(2);
        launch().close();
        assertTrue(ShadowAppUpdateManagerFactory.playStore.isImmediateFlowVisible());
    }

    @Test
    @Config(shadows = ShadowAppUpdateManagerFactory.class)
    public void updateAllowingOnlyFlexibleStartsTheFlexibleFlow() {
        ShadowAppUpdateManagerFactory.playStore = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        // When only the flexible type is allowed, the activity shows the flexible confirmation and
        // never the immediate flow.
        ShadowAppUpdateManagerFactory.playStore.setUpdateAvailable(2, AppUpdateType.FLEXIBLE);
        launch().close();
        assertTrue(ShadowAppUpdateManagerFactory.playStore.isConfirmationDialogVisible());
        assertFalse(ShadowAppUpdateManagerFactory.playStore.isImmediateFlowVisible());
    }

    @Test
    @Config(shadows = ShadowAppUpdateManagerFactory.class)
    public void resumeRestartsAnImmediateUpdateInProgress() {
        // An array so the anonymous subclass can change the count.
        int[] immediateStarts = {0};
        FakeAppUpdateManager playStore = new FakeAppUpdateManager(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean startUpdateFlowForResult(AppUpdateInfo info, int type, Activity activity, int requestCode) {
                if (type == AppUpdateType.IMMEDIATE) immediateStarts[0]++;
                return super.startUpdateFlowForResult(info, type, activity, requestCode);
            }
        };
        ShadowAppUpdateManagerFactory.playStore = playStore;
        playStore.setUpdateAvailable(2);
        try (ActivityController<MainActivity> controller = launch()) {
            assertEquals(1, immediateStarts[0]);
            playStore.userAcceptsUpdate();
            playStore.downloadStarts();
            // With a download under way, pausing and resuming makes the activity start the
            // immediate flow again, raising the count from 1 to 2.
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, immediateStarts[0]);
        }
    }

    private static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs queued main-thread work, such as update-check listeners, before the test inspects
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static AlertDialog launchAndGetDialog() {
        // The controller is closed, yet ShadowDialog still returns the dialog it showed.
        launch().close();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
