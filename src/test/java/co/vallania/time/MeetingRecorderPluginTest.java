/*
 * Exercises MeetingRecorderPlugin through the running app's bridge, with Robolectric simulating
 * the device. Permissions are granted or denied by hand, and the system clock is advanced to
 * produce durations. Audio bytes are written into the recording's folder because no real encoder
 * runs. The tests follow one recording from start through pause, resume, stop, chunked reading and
 * acknowledgement. They also check a failing recorder, denied microphone access, refusals while
 * recording, recovery of leftover folders, the screen-on flag and the capability answer.
 */
package co.vallania.time;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.util.Base64;
import android.view.WindowManager;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MeetingRecorderPluginTest extends RunningAppTest {
    /**
     * Extra keys of the activity result Android returns for a permission request.
     * denyPermissionRequest reads the names and answers with denials under these keys.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    @Test
    public void recordingRunsFromStartToAcknowledgement() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        JSObject started = call("start", new JSObject().put("title", "주간 회의").put("meetingSessionId", "m-1"));
        assertEquals("recording", started.getString("state"));
        String id = started.getString("recordingId");

        Intent serviceIntent = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals("co.vallania.time.meeting.START", serviceIntent.getAction());
        // Robolectric does not run the started service, so it is built from the captured intent
        // and given a start command to reach its foreground notification.
        MeetingRecordingService service =
            Robolectric.buildService(MeetingRecordingService.class, serviceIntent).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("주간 회의", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.getForegroundServiceType());

        // Recorded 1 s, paused 5 s, recorded 2 s. The paused span is left out, so the duration is
        // 1000 + 2000 = 3000 ms.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertEquals("paused", call("pause", new JSObject()).getString("state"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertEquals("recording", call("resume", new JSObject()).getString("state"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // The device's encoder writes the audio into the file the recorder was given.
        byte[] audio = new byte[3000];
        Arrays.fill(audio, (byte) 7);
        // stop reports this file's length as sizeBytes, 3000 here.
        Files.write(new File(main.getFilesDir(), "meeting-recording-inbox/" + id + "/audio.m4a").toPath(), audio);

        JSObject stopped = call("stop", new JSObject());
        assertEquals("completed", stopped.getString("status"));
        assertEquals(3000, stopped.getLong("sizeBytes"));
        assertEquals(3000, stopped.getInt("durationMs"));
        assertEquals(MeetingRecordingService.class.getName(),
            shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals("idle", call("status", new JSObject()).getString("state"));

        JSONArray pending = call("listPending", new JSObject()).getJSONArray("recordings");
        assertEquals(id, pending.getJSONObject(0).getString("recordingId"));
        assertEquals("completed", pending.getJSONObject(0).getString("status"));
        // The first read asks for 2048 bytes and ends before the end of the 3000-byte file.
        JSObject head = call("readChunk", new JSObject().put("recordingId", id).put("length", 2048));
        assertEquals(2048, head.getInt("nextOffset"));
        assertFalse(head.getBool("eof"));
        // Without a length, the second read returns the remaining 3000 - 2048 = 952 bytes and
        // reaches the end. Every byte is 7, so the first 952 of the array match.
        JSObject tail = call("readChunk", new JSObject().put("recordingId", id).put("offset", 2048));
        assertEquals(3000, tail.getInt("nextOffset"));
        assertTrue(tail.getBool("eof"));
        assertArrayEquals(Arrays.copyOf(audio, 952), Base64.decode(tail.getString("data"), Base64.DEFAULT));

        assertTrue(call("ack", new JSObject().put("recordingId", id)).getBool("acknowledged"));
        // After ack, the recording no longer appears as pending.
        assertEquals(0, call("listPending", new JSObject()).getJSONArray("recordings").length());
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void startThatFailsReleasesItsRecorder() {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("회의 녹음을 시작하지 못했습니다.", WebSide.reject(bridge, "MeetingRecorder", "start", new JSObject()));
        // The recorder whose start threw has been released, and no recording state is left behind.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, BusyMicrophone.last.getState());
        assertEquals("idle", call("status", new JSObject()).getString("state"));
    }

    /** A device whose microphone another app holds: the recorder prepares, and start fails. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        /**
         * Static, so it still holds the recorder when the test reads it after the call.
         */
        static BusyMicrophone last;

        @Implementation
        @Override
        protected void start() {
            // Kept before throwing, so the test can check the same recorder's state afterwards.
            last = this;
            throw new IllegalStateException("start failed");
        }
    }

    @Test
    public void deniedMicrophoneRejectsThePermissionRequestAndStart() {
        WebSide.Answer asked = WebSide.call(bridge, "MeetingRecorder", "requestMicrophonePermission", new JSObject());
        denyPermissionRequest();
        // The permission request and start reject with different messages after the same denial.
        assertEquals("마이크 권한이 필요합니다. Android 설정 > 앱 > Orbix Time > 권한에서 마이크를 허용하세요.", asked.rejected());

        WebSide.Answer start = WebSide.call(bridge, "MeetingRecorder", "start", new JSObject());
        denyPermissionRequest();
        assertEquals("마이크 권한이 필요합니다. Android 설정에서 Orbix Time의 마이크 접근을 허용하세요.", start.rejected());

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the permission is granted, the request resolves with granted true.
        assertTrue(call("requestMicrophonePermission", new JSObject()).getBool("granted"));
    }

    @Test
    public void liveRecordingRefusesASecondStartAndAckAndAnEmptyStopLeavesIdle() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String id = call("start", new JSObject()).getString("recordingId");
        // While live, status reports the same recording id that start returned.
        assertEquals(id, call("status", new JSObject()).getString("recordingId"));
        assertEquals("이미 다른 회의를 녹음하고 있습니다.", WebSide.reject(bridge, "MeetingRecorder", "start", new JSObject()));
        assertEquals("현재 녹음 중인 원본은 삭제할 수 없습니다.",
            WebSide.reject(bridge, "MeetingRecorder", "ack", new JSObject().put("recordingId", id)));

        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Losing audio focus through the listener the plugin registered pauses the recording.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("paused", call("status", new JSObject()).getString("state"));

        // No audio file was written for this recording, so stop rejects without deleting the
        // folder. The recorder still returns to idle.
        assertEquals("녹음을 종료했지만 기기 보관함 정보를 확정하지 못했습니다. 파일은 삭제하지 않았습니다.",
            WebSide.reject(bridge, "MeetingRecorder", "stop", new JSObject()));
        assertEquals("idle", call("status", new JSObject()).getString("state"));
    }

    @Test
    public void staleAndUnreadableFoldersAreListedAsRecovered() throws Exception {
        File inbox = new File(main.getFilesDir(), "meeting-recording-inbox");
        // A manifest left in the recording state with no live recording, and a manifest that
        // cannot be parsed, are both reported as recovered.
        folder(inbox, "stale", "{\"recordingId\":\"stale\",\"state\":\"recording\"}");
        folder(inbox, "broken", "{");
        JSONArray pending = call("listPending", new JSObject()).getJSONArray("recordings");
        assertEquals(2, pending.length());
        for (int index = 0; index < pending.length(); index++) {
            assertEquals("recovered", pending.getJSONObject(index).getString("status"));
        }
        // Each folder holds 10 bytes of audio, so offset 11 lies past the end and is rejected.
        assertEquals("요청한 녹음 위치가 파일 범위를 벗어났습니다.",
            WebSide.reject(bridge, "MeetingRecorder", "readChunk", new JSObject().put("recordingId", "stale").put("offset", 11)));
    }

    @Test
    public void keepAwakeSetsAndClearsTheScreenFlag() {
        call("keepAwake", new JSObject());
        // Checks only the keep-screen-on bit among the window flags.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        call("releaseKeepAwake", new JSObject());
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void capabilityAnswers() {
        JSObject capability = call("capability", new JSObject());
        assertTrue(capability.getBool("supportsPause"));
        assertEquals("m4a_aac_mono", capability.getString("format"));
    }

    private JSObject call(String method, JSObject data) {
        return WebSide.resolve(bridge, "MeetingRecorder", method, data);
    }

    private static void folder(File inbox, String name, String manifest) throws Exception {
        File folder = new File(inbox, name);
        assertTrue(folder.mkdirs());
        // Ten bytes of audio, written next to the given manifest text.
        Files.write(new File(folder, "audio.m4a").toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "manifest.json").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
    }

    /** The user answers Android's permission dialog with "deny"; Android hands that back as an activity result. */
    private void denyPermissionRequest() {
        // Takes the permission request the plugin started and answers every requested permission
        // with DENIED through the activity-result path.
        ShadowActivity.IntentForResult asked = awaitStartedForResult();
        String[] names = asked.intent.getStringArrayExtra(PERMISSION_NAMES);
        int[] denied = new int[names.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK,
            new Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, denied));
    }
}
