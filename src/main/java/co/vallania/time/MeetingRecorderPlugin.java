/*
 * Records meeting audio on Android into one folder per recording under the app's private files
 * directory and exposes it to a Capacitor web layer. A start call first needs microphone
 * permission, then prepares a MediaRecorder that writes mono AAC to audio.m4a, starts a foreground
 * service and takes audio focus. The recorder, its manifest JSON and its folder are kept in shared
 * fields that pause, resume, stop, status, the focus listener and the 250 ms level meter all read.
 * Each state change is saved to manifest.json beside the audio and reported as a recordingProgress
 * event. Folders stay in the inbox until listPending lists them, readChunk streams their audio as
 * Base64 pieces, and ack deletes them.
 */
package co.vallania.time;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.view.WindowManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The "microphone" alias maps to RECORD_AUDIO, and every getPermissionState and
 * requestPermissionForAlias call below uses that alias.
 */
@CapacitorPlugin(
    name = "MeetingRecorder",
    permissions = {
        @Permission(alias = "microphone", strings = {Manifest.permission.RECORD_AUDIO})
    }
)
public class MeetingRecorderPlugin extends Plugin {
    // Folder under getFilesDir that holds one subfolder per recording, each named by its sanitized
    // id.
    private static final String INBOX = "meeting-recording-inbox";
    // Upper bound for one readChunk: 1024 * 1024 = 1,048,576 bytes. Without a length, a request
    // asks for 524,288.
    private static final int MAX_READ_BYTES = 1024 * 1024;
    // A single thread, so listPending and readChunk run off the calling thread one at a time, in
    // the order they were submitted.
    private final ExecutorService fileExecutor = Executors.newSingleThreadExecutor();
    // Non-null only while a recording is active, and start rejects while it is set. The recorder
    // is stored here only after it has started and its first manifest is written.
    private MediaRecorder recorder;
    // The in-memory manifest of the active recording. It is the copy that pause, resume and focus
    // loss change and then persist.
    private JSONObject activeManifest;
    private File activeDirectory;
    // SystemClock.elapsedRealtime value taken after recording starts, and 0 when idle. elapsedMs
    // returns 0 while it is 0.
    private long recordingStartedElapsedMs;
    // Start of the current pause, or 0 when the recording is not paused.
    private long pausedStartedElapsedMs;
    // Sum of finished pauses, which elapsedMs subtracts from the wall time.
    private long pausedTotalMs;
    // Created by startMeter and shut down by stopMeter. It is null when no meter runs.
    private ScheduledExecutorService meterExecutor;
    // Set by requestAudioFocus and cleared by abandonAudioFocus, so the same listener object is
    // passed back when focus is abandoned.
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener focusListener;

    @PluginMethod
    public void capability(PluginCall call) {
        // Returns fixed values and checks nothing on the device.
        call.resolve(new JSObject()
            .put("available", true)
            .put("platform", "android")
            .put("supportsBackground", true)
            .put("supportsPause", true)
            .put("supportsMetering", true)
            .put("durableInbox", true)
            .put("supportsKeepAwake", true)
            .put("supportsLiveMicrophonePermission", true)
            .put("format", "m4a_aac_mono"));
    }

    @PluginMethod
    public void requestMicrophonePermission(PluginCall call) {
        // Resolves at once when the permission is already granted. Otherwise the answer comes
        // through liveMicrophonePermissionCallback. The call resolves only with granted true, and
        // a refusal rejects it.
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            call.resolve(new JSObject().put("granted", true));
            return;
        }
        requestPermissionForAlias("microphone", call, "liveMicrophonePermissionCallback");
    }

    @PermissionCallback
    private void liveMicrophonePermissionCallback(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            call.resolve(new JSObject().put("granted", true));
            return;
        }
        call.reject("마이크 권한이 필요합니다. Android 설정 > 앱 > Orbix Time > 권한에서 마이크를 허용하세요.");
    }

    @PluginMethod
    public void start(PluginCall call) {
        // The busy check runs before the permission check, so a second start never shows a
        // permission prompt.
        if (recorder != null) {
            call.reject("이미 다른 회의를 녹음하고 있습니다.");
            return;
        }
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            // The same call object goes to the callback, so its title and meetingSessionId are
            // still readable when startAuthorized runs there.
            requestPermissionForAlias("microphone", call, "microphonePermissionCallback");
            return;
        }
        startAuthorized(call);
    }

    @PermissionCallback
    private void microphonePermissionCallback(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("마이크 권한이 필요합니다. Android 설정에서 Orbix Time의 마이크 접근을 허용하세요.");
            return;
        }
        startAuthorized(call);
    }

    @PluginMethod
    public void pause(PluginCall call) {
        // Either field being null means no active recording. stop also checks activeDirectory.
        if (recorder == null || activeManifest == null) {
            call.reject("일시정지할 녹음이 없습니다.");
            return;
        }
        try {
            recorder.pause();
            // A second pause keeps the first pause start, so the time already paused stays paused.
            if (pausedStartedElapsedMs <= 0) pausedStartedElapsedMs = SystemClock.elapsedRealtime();
            // The persisted state lets listPending tell a paused recording from a finished one.
            activeManifest.put("state", "paused").put("updatedAt", isoNow());
            writeManifest(activeDirectory, activeManifest);
            // The level is 0 because no sound is measured while paused. The meter keeps ticking
            // and reads "paused" from the manifest.
            emitProgress("paused", 0);
            call.resolve(statusPayload());
        } catch (Exception error) {
            call.reject("녹음을 일시정지하지 못했습니다.", error);
        }
    }

    @PluginMethod
    public void resume(PluginCall call) {
        if (recorder == null || activeManifest == null) {
            call.reject("재개할 녹음이 없습니다.");
            return;
        }
        try {
            // The finished pause is added to the total. For example, a pause from 10,000 ms to
            // 13,000 ms adds 3,000 ms. Math.max keeps a clock oddity from lowering the total.
            recorder.resume();
            if (pausedStartedElapsedMs > 0) {
                pausedTotalMs += Math.max(0, SystemClock.elapsedRealtime() - pausedStartedElapsedMs);
            }
            // Cleared so that elapsedMs goes back to counting from the live clock.
            pausedStartedElapsedMs = 0;
            activeManifest.put("state", "recording").put("updatedAt", isoNow());
            writeManifest(activeDirectory, activeManifest);
            emitProgress("recording", 0);
            call.resolve(statusPayload());
        } catch (Exception error) {
            call.reject("녹음을 다시 시작하지 못했습니다.", error);
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        if (recorder == null || activeManifest == null || activeDirectory == null) {
            call.reject("종료할 녹음이 없습니다.");
            return;
        }
        try {
            // finalizeActiveRecording clears state and stops the service before it throws. The
            // folder and audio stay on disk in both outcomes, which the rejection message relies
            // on.
            call.resolve(finalizeActiveRecording("completed"));
        } catch (Exception error) {
            call.reject("녹음을 종료했지만 기기 보관함 정보를 확정하지 못했습니다. 파일은 삭제하지 않았습니다.", error);
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(statusPayload());
    }

    @PluginMethod
    public void listPending(PluginCall call) {
        fileExecutor.execute(() -> {
            try {
                JSArray recordings = new JSArray();
                // Only folders holding an audio.m4a file are listed. A folder with only a manifest
                // is skipped.
                File[] folders = inboxDirectory().listFiles(file -> file.isDirectory() && new File(file, "audio.m4a").isFile());
                if (folders != null) {
                    // Oldest folder modification time first.
                    Arrays.sort(folders, Comparator.comparingLong(File::lastModified));
                    for (File folder : folders) {
                        // Folders whose audio is empty give null and are left out of the list, but
                        // they are not deleted.
                        JSObject item = normalizedPendingPayload(folder);
                        if (item != null) recordings.put(item);
                    }
                }
                call.resolve(new JSObject().put("recordings", recordings));
            } catch (Exception error) {
                call.reject("기기에 보관된 회의 녹음 목록을 읽지 못했습니다.", error);
            }
        });
    }

    @PluginMethod
    public void readChunk(PluginCall call) {
        // safeId strips every character outside letters, digits, "_" and "-". An id made only of
        // stripped characters becomes empty and is rejected.
        final String recordingId = safeId(call.getString("recordingId", ""));
        // Negative offsets become 0.
        final int offset = Math.max(0, call.getInt("offset", 0));
        // The length is clamped to the range 1..MAX_READ_BYTES. For example, 0 becomes 1 and
        // 5,000,000 becomes 1,048,576.
        final int requested = Math.max(1, Math.min(MAX_READ_BYTES, call.getInt("length", 512 * 1024)));
        if (recordingId.isEmpty()) {
            call.reject("recordingId is required");
            return;
        }
        fileExecutor.execute(() -> {
            try {
                File file = new File(recordingDirectory(recordingId), "audio.m4a");
                long size = file.length();
                // An offset equal to the size passes. It gives an empty chunk with eof true, so a
                // client that reads to the end stops cleanly.
                if (!file.isFile() || offset > size) {
                    call.reject("요청한 녹음 위치가 파일 범위를 벗어났습니다.");
                    return;
                }
                // The chunk is cut at the end of the file. For example, a size of 1,200,000 with
                // offset 1,048,576 and a request of 524,288 gives 151,424 bytes.
                int length = (int) Math.min(requested, size - offset);
                byte[] buffer = new byte[length];
                int read;
                try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                    input.seek(offset);
                    // One read may return fewer bytes than asked. The code below trims to what was
                    // read, and nextOffset follows the actual count.
                    read = input.read(buffer);
                }
                // At end of file read returns -1, which is treated as an empty chunk.
                if (read < 0) read = 0;
                byte[] actual = read == buffer.length ? buffer : Arrays.copyOf(buffer, read);
                int next = offset + read;
                call.resolve(new JSObject()
                    .put("recordingId", recordingId)
                    .put("offset", offset)
                    .put("nextOffset", next)
                    .put("sizeBytes", size)
                    .put("eof", next >= size)
                    .put("data", Base64.encodeToString(actual, Base64.NO_WRAP)));
            } catch (Exception error) {
                call.reject("기기에 보관된 녹음 조각을 읽지 못했습니다. 원본은 유지됩니다.", error);
            }
        });
    }

    @PluginMethod
    public void ack(PluginCall call) {
        String recordingId = safeId(call.getString("recordingId", ""));
        if (recordingId.isEmpty()) {
            call.reject("recordingId is required");
            return;
        }
        // The active recording's folder is refused, so its audio and manifest are not deleted
        // while the recorder still writes to them.
        if (activeManifest != null && recordingId.equals(activeManifest.optString("recordingId"))) {
            call.reject("현재 녹음 중인 원본은 삭제할 수 없습니다.");
            return;
        }
        File directory = recordingDirectory(recordingId);
        // acknowledged reports whether the folder existed before the delete. An unknown id still
        // resolves, with false. deleteRecursively ignores failed deletes, so true does not prove
        // the folder is gone.
        boolean existed = directory.exists();
        deleteRecursively(directory);
        call.resolve(new JSObject().put("recordingId", recordingId).put("acknowledged", existed));
    }

    @PluginMethod
    public void keepAwake(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("화면 유지 설정을 적용할 Activity가 없습니다.");
            return;
        }
        // Window flags must be changed on the UI thread. The call resolves only after the flag is
        // set.
        activity.runOnUiThread(() -> {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            call.resolve(new JSObject().put("active", true));
        });
    }

    @PluginMethod
    public void releaseKeepAwake(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("화면 유지 설정을 해제할 Activity가 없습니다.");
            return;
        }
        // Clears the flag set by keepAwake. Clearing it when it was never set still resolves.
        activity.runOnUiThread(() -> {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            call.resolve(new JSObject().put("active", false));
        });
    }

    private void startAuthorized(PluginCall call) {
        File directory = null;
        MediaRecorder newRecorder = null;
        try {
            // UUID text uses only hex digits and hyphens, so safeId leaves it unchanged as the
            // folder name.
            String recordingId = UUID.randomUUID().toString();
            directory = recordingDirectory(recordingId);
            // mkdirs returns false for an existing folder as well, so isDirectory separates
            // "already there" from "could not create".
            if (!directory.mkdirs() && !directory.isDirectory()) throw new IllegalStateException("recording inbox unavailable");
            File audio = new File(directory, "audio.m4a");
            // The constructor that takes a Context exists from Android 12 (API 31).
            newRecorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(getContext()) : new MediaRecorder();
            newRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // MediaRecorder needs its setters in this order: source, output format, encoder, then
            // prepare and start.
            newRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            newRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            newRecorder.setAudioChannels(1);
            // 16 kHz mono AAC at 64,000 bits per second, which is about 8 KB per second or 28.8 MB
            // per hour.
            newRecorder.setAudioSamplingRate(16000);
            newRecorder.setAudioEncodingBitRate(64000);
            newRecorder.setOutputFile(audio.getAbsolutePath());
            // what and extra are MediaRecorder's error codes. The failure handler keeps the folder
            // and marks it interrupted.
            newRecorder.setOnErrorListener((r, what, extra) -> handleRecorderFailure("오디오 인코더 오류 " + what + "/" + extra));
            newRecorder.prepare();
            // The service and audio focus come after prepare but before start. A failure in either
            // still lands in the catch below, which stops the service.
            startForegroundService(call.getString("title", "회의 녹음"));
            requestAudioFocus();
            newRecorder.start();

            String createdAt = isoNow();
            JSONObject manifest = new JSONObject()
                .put("recordingId", recordingId)
                .put("meetingSessionId", safeId(call.getString("meetingSessionId", "")))
                .put("title", truncate(call.getString("title", "회의 녹음"), 160))
                .put("fileName", "meeting-" + recordingId + ".m4a")
                .put("mimeType", "audio/mp4")
                .put("state", "recording")
                .put("createdAt", createdAt)
                .put("updatedAt", createdAt)
                .put("durationMs", 0)
                .put("sizeBytes", 0)
                .put("platform", "android");
            // The manifest is written before the fields are set. If the write fails, the catch
            // deletes the folder and no active state remains.
            writeManifest(directory, manifest);
            recorder = newRecorder;
            activeManifest = manifest;
            activeDirectory = directory;
            // Timing begins after start and the manifest write, so setup time is not counted.
            recordingStartedElapsedMs = SystemClock.elapsedRealtime();
            pausedStartedElapsedMs = 0;
            pausedTotalMs = 0;
            startMeter();
            emitProgress("recording", 0);
            call.resolve(statusPayload());
        } catch (Exception error) {
            // The recorder is not in the field yet, so releaseRecorder can't reach it; it is
            // released here, which also frees the microphone.
            try { if (newRecorder != null) newRecorder.release(); } catch (Exception ignored) {}
            if (directory != null) deleteRecursively(directory);
            // Abandons the audio focus taken above and resets every field. The recorder field is
            // still null here, so it releases nothing twice.
            releaseRecorder();
            stopForegroundService();
            call.reject("회의 녹음을 시작하지 못했습니다.", error);
        }
    }

    private JSObject finalizeActiveRecording(String state) throws Exception {
        // The fields are copied first so the checks and the rest of the method use one consistent
        // set.
        JSONObject manifest = activeManifest;
        File directory = activeDirectory;
        MediaRecorder current = recorder;
        if (manifest == null || directory == null || current == null) {
            throw new IllegalStateException("no active recording");
        }
        // The meter stops first, so no tick calls getMaxAmplitude on a recorder that is stopping
        // or released.
        stopMeter();
        // Elapsed time is read while the timing fields are still set. They are cleared further
        // down.
        int elapsed = elapsedMs();
        Exception recorderError = null;
        try {
            // stop throws when the recorder has no valid audio. The error is kept so that reset
            // and release still run and the state is still cleared.
            current.stop();
        } catch (Exception error) {
            recorderError = error;
        } finally {
            try { current.reset(); } catch (Exception ignored) {}
            try { current.release(); } catch (Exception ignored) {}
        }
        recorder = null;
        File audio = new File(directory, "audio.m4a");
        long size = audio.length();
        // The larger of the container's stated duration and the clock is kept. For example,
        // metadata 59,870 and clock 60,020 give 60,020.
        int durationMs = Math.max(recoveredDurationMs(audio), elapsed);
        // Any stop error or an empty file marks the recording interrupted instead of the requested
        // state.
        String finalState = (recorderError == null && size > 0) ? state : "interrupted";
        manifest.put("state", finalState)
            .put("durationMs", durationMs)
            .put("sizeBytes", size)
            .put("updatedAt", isoNow());
        try {
            writeManifest(directory, manifest);
        } catch (Exception manifestError) {
            // A manifest write failure becomes the reported error only when stop itself succeeded.
            if (recorderError == null) recorderError = manifestError;
        }
        // State is cleared before anything is thrown, so a failed stop still leaves the plugin
        // idle and able to start again.
        activeManifest = null;
        activeDirectory = null;
        recordingStartedElapsedMs = 0;
        pausedStartedElapsedMs = 0;
        pausedTotalMs = 0;
        abandonAudioFocus();
        stopForegroundService();
        // An empty file is reported ahead of any recorder error. Its folder stays, but listPending
        // skips it because the size is 0.
        if (size <= 0) throw new IllegalStateException("empty recording");
        if (recorderError != null) throw recorderError;
        // Two copies are needed because the event copy gains elapsedMs and level. emitProgress
        // cannot be used since activeManifest is already null.
        JSObject result = payload(manifest);
        JSObject progress = payload(manifest);
        progress.put("state", finalState).put("elapsedMs", durationMs).put("level", 0);
        notifyListeners("recordingProgress", progress);
        return result;
    }

    private void startMeter() {
        stopMeter();
        // Each start gets a fresh executor, because one that has been shut down cannot be reused.
        meterExecutor = Executors.newSingleThreadScheduledExecutor();
        meterExecutor.scheduleAtFixedRate(() -> {
            MediaRecorder current = recorder;
            JSONObject manifest = activeManifest;
            if (current == null || manifest == null) return;
            try {
                // getMaxAmplitude gives the peak since the previous call, so each tick covers
                // about 250 ms. The square root lifts quiet input. For example, 8,192 maps to
                // about 0.5, and 32,767 or more maps to 1.
                int amplitude = Math.max(0, current.getMaxAmplitude());
                double level = Math.min(1, Math.sqrt(amplitude / 32767.0));
                // The state is read from the manifest, so a paused or focus-paused recording keeps
                // reporting "paused".
                emitProgress(manifest.optString("state", "recording"), level);
            } catch (Exception ignored) {
            }
        }, 0, 250, TimeUnit.MILLISECONDS);
    }

    private void stopMeter() {
        // shutdownNow cancels future ticks.
        if (meterExecutor != null) meterExecutor.shutdownNow();
        meterExecutor = null;
    }

    private void emitProgress(String state, double level) {
        JSONObject manifest = activeManifest;
        // Does nothing when idle, so events are sent only for an active recording.
        if (manifest == null) return;
        notifyListeners("recordingProgress", new JSObject()
            .put("recordingId", manifest.optString("recordingId"))
            .put("meetingSessionId", manifest.optString("meetingSessionId"))
            .put("state", state)
            .put("elapsedMs", elapsedMs())
            .put("level", level));
    }

    private void handleRecorderFailure(String message) {
        try {
            // Marks the folder interrupted on disk. listPending later lists it with that state,
            // since only "recording" and "paused" are turned into "recovered".
            if (activeManifest != null && activeDirectory != null) {
                activeManifest.put("state", "interrupted").put("updatedAt", isoNow());
                writeManifest(activeDirectory, activeManifest);
            }
        } catch (Exception ignored) {
            // The foreground notification and recorder reference are still cleared below.
        }
        // The recorder is released without stop and all fields are reset.
        releaseRecorder();
        stopForegroundService();
        // The event carries no recordingId, because releaseRecorder has already cleared the
        // manifest.
        notifyListeners("recordingProgress", new JSObject().put("state", "interrupted").put("error", message));
    }

    private JSObject statusPayload() {
        // Idle when either field is null. Otherwise durationMs and elapsedMs carry the same live
        // value.
        if (recorder == null || activeManifest == null) {
            return new JSObject().put("state", "idle").put("available", true);
        }
        return new JSObject()
            .put("state", activeManifest.optString("state", "recording"))
            .put("recordingId", activeManifest.optString("recordingId"))
            .put("meetingSessionId", activeManifest.optString("meetingSessionId"))
            .put("durationMs", elapsedMs())
            .put("elapsedMs", elapsedMs())
            .put("fileName", activeManifest.optString("fileName"))
            .put("mimeType", "audio/mp4")
            .put("platform", "android");
    }

    private JSObject normalizedPendingPayload(File folder) throws Exception {
        File audio = new File(folder, "audio.m4a");
        long size = audio.length();
        // A missing or zero-byte audio file gives null, so the caller drops the folder from the
        // list.
        if (!audio.isFile() || size <= 0) return null;
        JSONObject manifest;
        try {
            manifest = readManifest(folder);
        } catch (Exception error) {
            // An unreadable manifest is rebuilt from the audio file.
            String created = isoNow();
            manifest = new JSONObject()
                .put("recordingId", folder.getName())
                .put("meetingSessionId", "")
                .put("title", "복구된 회의 녹음")
                .put("fileName", "meeting-" + folder.getName() + ".m4a")
                .put("mimeType", "audio/mp4")
                .put("state", "recovered")
                .put("createdAt", created)
                .put("updatedAt", created)
                .put("durationMs", 0)
                .put("sizeBytes", size)
                .put("platform", "android");
        }
        // Only the active recording may keep "recording" or "paused". Any other folder in those
        // states was left by a session that ended without stopping, so it is reported as
        // "recovered".
        if (activeManifest == null || !manifest.optString("recordingId").equals(activeManifest.optString("recordingId"))) {
            if ("recording".equals(manifest.optString("state")) || "paused".equals(manifest.optString("state"))) {
                manifest.put("state", "recovered");
            }
        }
        // Size and duration are measured again from the audio, and the manifest is saved back. A
        // rebuilt manifest therefore becomes the stored one.
        manifest.put("sizeBytes", size).put("durationMs", Math.max(manifest.optInt("durationMs"), recoveredDurationMs(audio))).put("updatedAt", isoNow());
        writeManifest(folder, manifest);
        return payload(manifest);
    }

    // The manifest's "state" is sent under the key "status" in listings and stop results.
    private JSObject payload(JSONObject manifest) {
        return new JSObject()
            .put("recordingId", manifest.optString("recordingId"))
            .put("meetingSessionId", manifest.optString("meetingSessionId"))
            .put("fileName", manifest.optString("fileName"))
            .put("mimeType", manifest.optString("mimeType", "audio/mp4"))
            .put("sizeBytes", manifest.optLong("sizeBytes"))
            .put("durationMs", manifest.optInt("durationMs"))
            .put("createdAt", manifest.optString("createdAt"))
            .put("platform", "android")
            .put("status", manifest.optString("state"));
    }

    private void startForegroundService(String title) {
        Intent intent = new Intent(getContext(), MeetingRecordingService.class);
        intent.setAction(MeetingRecordingService.ACTION_START);
        intent.putExtra("title", title);
        // From Android 8 (API 26), a service meant for the foreground is started with
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getContext().startForegroundService(intent);
        else getContext().startService(intent);
    }

    private void stopForegroundService() {
        Intent intent = new Intent(getContext(), MeetingRecordingService.class);
        getContext().stopService(intent);
    }

    private void requestAudioFocus() {
        // Also used by abandonAudioFocus, which needs the same manager and listener.
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        focusListener = focusChange -> {
            // Only a full or transient loss pauses the recording. Regaining focus does nothing, so
            // the recording stays paused until resume is called.
            if ((focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                && recorder != null) {
                try {
                    recorder.pause();
                    // A recording the user already paused keeps its pause start.
                    if (pausedStartedElapsedMs <= 0) pausedStartedElapsedMs = SystemClock.elapsedRealtime();
                    if (activeManifest != null) activeManifest.put("state", "paused").put("updatedAt", isoNow());
                    if (activeDirectory != null && activeManifest != null) writeManifest(activeDirectory, activeManifest);
                    // The event says "interrupted" while the saved manifest says "paused".
                    emitProgress("interrupted", 0);
                } catch (Exception ignored) {
                }
            }
        };
        // Requests transient exclusive focus on the music stream.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
    }

    private void abandonAudioFocus() {
        if (audioManager != null && focusListener != null) audioManager.abandonAudioFocus(focusListener);
        audioManager = null;
        focusListener = null;
    }

    private void releaseRecorder() {
        // The meter is stopped before release, so no tick reads a released recorder.
        stopMeter();
        try {
            if (recorder != null) recorder.release();
        } catch (Exception ignored) {
        }
        recorder = null;
        activeManifest = null;
        activeDirectory = null;
        recordingStartedElapsedMs = 0;
        pausedStartedElapsedMs = 0;
        pausedTotalMs = 0;
        abandonAudioFocus();
    }

    private int elapsedMs() {
        // Returns 0 when idle.
        if (recordingStartedElapsedMs <= 0) return 0;
        // While paused, the clock is frozen at the pause start. For example, start 1,000, pause
        // total 5,000 and now 71,000 give 65,000. Paused since 50,000, it gives 44,000.
        long paused = pausedStartedElapsedMs > 0 ? pausedStartedElapsedMs : SystemClock.elapsedRealtime();
        // Clamped to the int range, which is about 24.8 days.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, paused - recordingStartedElapsedMs - pausedTotalMs));
    }

    private File inboxDirectory() {
        // Created on demand. It throws when the folder cannot be made, and callers turn that into
        // a rejection.
        File directory = new File(getContext().getFilesDir(), INBOX);
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IllegalStateException("recording inbox unavailable");
        }
        return directory;
    }

    private File recordingDirectory(String recordingId) {
        // Sanitized again here, so every path built from a caller's id passes through safeId.
        return new File(inboxDirectory(), safeId(recordingId));
    }

    private int recoveredDurationMs(File audio) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(audio.getAbsolutePath());
            // The container's duration in milliseconds, as text.
            String raw = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (raw == null) return 0;
            return Math.max(0, Integer.parseInt(raw));
        } catch (Exception ignored) {
            // Returns 0 for unreadable files or a missing duration, so callers fall back to the
            // clock or the stored value.
            return 0;
        } finally {
            try { retriever.release(); } catch (Exception ignored) { }
        }
    }

    private JSONObject readManifest(File directory) throws Exception {
        File manifest = new File(directory, "manifest.json");
        // The buffer is sized from the file length. A missing file makes FileInputStream throw,
        // and an empty file fails the JSON parse. Both send listPending to its rebuild path.
        byte[] buffer = new byte[(int) manifest.length()];
        try (FileInputStream input = new FileInputStream(manifest)) {
            int offset = 0;
            // Loops because one read may return fewer bytes than asked.
            while (offset < buffer.length) {
                int read = input.read(buffer, offset, buffer.length - offset);
                if (read < 0) break;
                offset += read;
            }
        }
        return new JSONObject(new String(buffer, StandardCharsets.UTF_8));
    }

    // The temp file is synced to disk before it takes the manifest name, so the named file is
    // never partly written. If the process dies after the delete but before the rename, only
    // manifest.json.tmp remains. readManifest then fails, and listPending rebuilds a "recovered"
    // manifest from the audio. Listing, pause, resume and focus loss write from different threads
    // through the same temp file, so one write runs at a time.
    private synchronized void writeManifest(File directory, JSONObject manifest) throws Exception {
        File tmp = new File(directory, "manifest.json.tmp");
        File finalFile = new File(directory, "manifest.json");
        try (FileOutputStream output = new FileOutputStream(tmp)) {
            // Compact JSON text encoded as UTF-8.
            output.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
            output.flush();
            output.getFD().sync();
        }
        // The old manifest is removed first, and a failed delete stops before the rename.
        if (finalFile.exists() && !finalFile.delete()) throw new IllegalStateException("old manifest cannot be replaced");
        if (!tmp.renameTo(finalFile)) throw new IllegalStateException("manifest rename failed");
    }

    private void deleteRecursively(File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) {
            // Children are removed first, because a directory is only deleted once it is empty.
            // Results of delete are ignored.
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }

    private String safeId(String value) {
        // Keeps only ASCII letters, digits, "_" and "-", so the result has no dots or separators
        // and is always a single path part. For example, "../a b" becomes "ab".
        return value == null ? "" : value.replaceAll("[^a-zA-Z0-9_-]", "");
    }

    private String truncate(String value, int max) {
        if (value == null) return "";
        String trimmed = value.trim();
        // Cuts by UTF-16 units. For example, a 200-character title keeps its first 160.
        return trimmed.length() <= max ? trimmed : trimmed.substring(0, max);
    }

    private String isoNow() {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe and this runs
        // on several threads. The time is UTC with millisecond precision and a literal Z.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date());
    }
}
