/*
 * Exposes the ML Kit document scanner to the web layer as a Capacitor plugin and keeps finished
 * scans in a private inbox until they are acknowledged. scanDocument starts
 * DocumentScannerActivity. scanFinished copies the returned pages into inbox/scanId/ as NN.jpg,
 * within MAX_PAGES and MAX_TOTAL_BYTES, and writes manifest.json last. getPendingScan returns the
 * oldest directory that has a manifest, with its pages inlined as base64 data URLs. ackScan
 * deletes that directory, so until then every call returns the same scan again.
 */
package co.vallania.time;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "DocumentScanner")
public class DocumentScannerPlugin extends Plugin {
    /**
     * Page cap shared by DocumentScannerActivity's clamp, the copy loop in scanFinished and the
     * read loop in getPendingScan.
     */
    static final int MAX_PAGES = 10;
    /**
     * 35 MiB, or 36,700,160 bytes, is the budget for all pages of one scan together. It is checked
     * when pages are copied and again when they are read back.
     */
    static final long MAX_TOTAL_BYTES = 35L * 1024 * 1024;
    /**
     * Subdirectory of the app's files directory; each scan gets a child directory named by its
     * scanId.
     */
    private static final String INBOX = "document-scan-inbox";

    @PluginMethod
    public void isAvailable(PluginCall call) {
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        if (manager != null) manager.getMemoryInfo(memory);
        // The threshold is 1700 MiB, or 1,782,579,200 bytes. When the activity manager is
        // unavailable, the memory size is unknown and the scanner is reported as available.
        boolean highRam = manager == null || memory.totalMem >= 1700L * 1024 * 1024;
        call.resolve(new JSObject()
            .put("available", highRam)
            .put("provider", "google_mlkit")
            .put("reason", highRam ? JSONObject.NULL : "기기 메모리가 ML Kit 문서 스캐너 최소 사양보다 낮습니다."));
    }

    @PluginMethod
    public void scanDocument(PluginCall call) {
        // Any mode other than business_card, including a missing one, becomes document.
        String mode = normalizedMode(call.getString("mode", "document"));
        // Business cards default to 2 pages and other modes to MAX_PAGES. A caller's value is
        // clamped afterwards, so 0 gives 1 and 50 gives 10.
        int defaultPageLimit = "business_card".equals(mode) ? 2 : MAX_PAGES;
        int safePageLimit = Math.max(1, Math.min(MAX_PAGES, call.getInt("pageLimit", defaultPageLimit)));
        Intent intent = new Intent(getContext(), DocumentScannerActivity.class);
        intent.putExtra("mode", mode);
        // A fresh UUID is used when no requestId is passed. In both cases safeId keeps only
        // letters, digits, '_' and '-'.
        intent.putExtra("requestId", safeId(call.getString("requestId", UUID.randomUUID().toString())));
        intent.putExtra("pageLimit", safePageLimit);
        intent.putExtra("galleryImportAllowed", Boolean.TRUE.equals(call.getBoolean("galleryImportAllowed", false)));
        // Capacitor keeps the call and sends the activity result to the method named scanFinished.
        startActivityForResult(call, intent, "scanFinished");
    }

    @ActivityCallback
    public void scanFinished(PluginCall call, ActivityResult result) {
        // Without a saved call, as after a restart, a finished scan is still stored in the inbox,
        // where getPendingScan serves it; only the answer to the call is left out.
        if (call == null && result.getResultCode() != Activity.RESULT_OK) return;
        // Reached only with a non-null call, because a null call with any code other than OK has
        // already returned.
        if (result.getResultCode() == Activity.RESULT_CANCELED) {
            call.resolve(new JSObject().put("status", "cancelled"));
            return;
        }
        Intent data = result.getData();
        // Any other non-OK code, including RESULT_FIRST_USER from a failed scanner launch, rejects
        // with the echoed error text or a fixed fallback.
        if (result.getResultCode() != Activity.RESULT_OK) {
            String reason = data == null ? null : data.getStringExtra("orbixScanError");
            call.reject(reason == null || reason.trim().isEmpty() ? "문서 스캔을 완료하지 못했습니다." : reason);
            return;
        }
        File requestDir = null;
        try {
            GmsDocumentScanningResult scan = GmsDocumentScanningResult.fromActivityResultIntent(data);
            List<GmsDocumentScanningResult.Page> pages =
                scan == null ? null : scan.getPages();
            if (pages == null || pages.isEmpty()) {
                if (call != null) call.reject("문서 스캔 결과가 없습니다.");
                return;
            }
            // The inbox directory is named by scanId, not requestId, so two scans with the same
            // requestId never share a folder.
            String scanId = UUID.randomUUID().toString();
            // Values on the call win. The activity's echoed extras are used only when the call
            // lacks the key or is gone.
            String echoedRequestId = data == null ? scanId : data.getStringExtra("orbixScanRequestId");
            String echoedMode = data == null ? "document" : data.getStringExtra("orbixScanMode");
            // Both values go through safeId and normalizedMode again, so the manifest holds the
            // same forms whichever source is used.
            String requestId = safeId(call == null ? echoedRequestId : call.getString("requestId", echoedRequestId));
            String mode = normalizedMode(call == null ? echoedMode : call.getString("mode", echoedMode));
            requestDir = new File(inboxDirectory(), scanId);
            // mkdirs returns false when the directory already exists, so the scan aborts only when
            // no directory is there afterwards.
            if (!requestDir.mkdirs() && !requestDir.isDirectory()) {
                throw new IllegalStateException("scan inbox unavailable");
            }
            JSONArray outputPages = new JSONArray();
            JSONArray warnings = new JSONArray();
            ContentResolver resolver = getContext().getContentResolver();
            long totalBytes = 0;
            // Pages beyond MAX_PAGES are not copied; the activity has already asked ML Kit for no
            // more than that.
            int limit = Math.min(MAX_PAGES, pages.size());
            for (int index = 0; index < limit; index++) {
                Uri source = pages.get(index).getImageUri();
                // Index 0 becomes 01.jpg and index 9 becomes 10.jpg.
                String fileName = String.format(Locale.US, "%02d.jpg", index + 1);
                File target = new File(requestDir, fileName);
                // Each copy gets only what is left of the byte budget. After 30 MiB are stored, a
                // 6 MiB page exceeds the remaining 5 MiB and is rejected, while a later 4 MiB page
                // still fits.
                long copied = copyUri(resolver, source, target, MAX_TOTAL_BYTES - totalBytes);
                // Zero bytes also counts as failure, so an empty page never enters the manifest.
                // The warning keeps the 1-based page number.
                if (copied <= 0) {
                    target.delete();
                    warnings.put((index + 1) + "번째 스캔 페이지가 손상됐거나 전체 35MB 제한을 초과했습니다.");
                    continue;
                }
                totalBytes += copied;
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // Only the bounds are decoded, so no pixel memory is allocated. An undecodable
                // file leaves outWidth and outHeight at -1, which the Math.max clamps store as 0.
                BitmapFactory.decodeFile(target.getAbsolutePath(), bounds);
                outputPages.put(new JSONObject()
                    .put("fileName", target.getName())
                    .put("name", "scan-" + (index + 1) + ".jpg")
                    .put("mimeType", "image/jpeg")
                    .put("sizeBytes", copied)
                    .put("width", Math.max(0, bounds.outWidth))
                    .put("height", Math.max(0, bounds.outHeight))
                    .put("corrected", true));
            }
            // When every page fails, the directory is removed so nothing from this scan stays in
            // the inbox.
            if (outputPages.length() == 0) {
                deleteRecursively(requestDir);
                if (call != null) call.reject("스캔 페이지를 기기 안전 수신함에 저장하지 못했습니다.");
                return;
            }
            JSONObject manifest = new JSONObject()
                .put("scanId", scanId)
                .put("requestId", requestId)
                .put("mode", mode)
                .put("provider", "google_mlkit")
                .put("createdAt", isoNow())
                .put("totalBytes", totalBytes)
                .put("pages", outputPages)
                .put("warnings", warnings);
            // Writing the manifest last is what makes the scan visible to oldestPendingScan. A
            // failure before this point leaves a directory without a manifest, which the catch
            // removes.
            writeManifest(requestDir, manifest);
            // The answer carries only ids and a count; the page bytes are fetched later through
            // getPendingScan.
            if (call != null) call.resolve(new JSObject()
                .put("status", "success")
                .put("scanId", scanId)
                .put("requestId", requestId)
                .put("mode", mode)
                .put("provider", "google_mlkit")
                .put("pageCount", outputPages.length()));
        } catch (Exception error) {
            // Any exception deletes the partly filled directory before the call is rejected.
            if (requestDir != null) deleteRecursively(requestDir);
            if (call != null) call.reject("문서 스캔 결과를 안전하게 저장하지 못했습니다.", error);
        }
    }

    @PluginMethod
    public void getPendingScan(PluginCall call) {
        // Up to 20 entries are tried. Each unusable one is deleted before the next oldest is
        // taken, so one call can clear several broken scans.
        for (int attempt = 0; attempt < 20; attempt++) {
            File requestDir;
            try {
                requestDir = oldestPendingScan();
                if (requestDir == null) {
                    call.resolve(new JSObject().put("status", "empty").put("pages", new JSArray()));
                    return;
                }
            } catch (Exception error) {
                call.reject("보관된 문서 스캔 결과를 읽지 못했습니다.", error);
                return;
            }
            try {
                JSONObject manifest = readManifest(requestDir);
                JSONArray pageMeta = manifest.optJSONArray("pages");
                JSArray pages = new JSArray();
                long total = 0;
                int pageCount = pageMeta == null ? 0 : pageMeta.length();
                for (int index = 0; index < pageCount && index < MAX_PAGES; index++) {
                    JSONObject item = pageMeta.optJSONObject(index);
                    if (item == null) continue;
                    File source = new File(requestDir, item.optString("fileName", ""));
                    // A page is skipped when its file is missing or empty, or when it would push
                    // the running total past MAX_TOTAL_BYTES. This keeps the returned bytes within
                    // the same budget used when writing.
                    if (!source.isFile() || source.length() <= 0 || total + source.length() > MAX_TOTAL_BYTES) continue;
                    // readFile checks the length against the remaining budget again and returns an
                    // empty array when it is over, which the next line skips.
                    byte[] bytes = readFile(source, MAX_TOTAL_BYTES - total);
                    if (bytes.length == 0) continue;
                    total += bytes.length;
                    pages.put(new JSObject()
                        .put("dataUrl", "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP))
                        .put("name", item.optString("name", source.getName()))
                        .put("mimeType", "image/jpeg")
                        .put("sizeBytes", bytes.length)
                        .put("width", item.optInt("width", 0))
                        .put("height", item.optInt("height", 0))
                        .put("corrected", true));
                }
                // An entry whose pages all failed is deleted, and the loop moves on to the next
                // oldest.
                if (pages.length() == 0) {
                    deleteRecursively(requestDir);
                    continue;
                }
                // The entry stays on disk after this answer; only ackScan removes it, so a
                // repeated call returns the same scan.
                call.resolve(new JSObject()
                    .put("status", "success")
                    .put("scanId", manifest.optString("scanId", requestDir.getName()))
                    .put("requestId", manifest.optString("requestId", ""))
                    .put("mode", manifest.optString("mode", "document"))
                    .put("provider", manifest.optString("provider", "google_mlkit"))
                    .put("createdAt", manifest.optString("createdAt", ""))
                    .put("pages", pages)
                    .put("warnings", jsonArray(manifest.optJSONArray("warnings"))));
                return;
            } catch (Exception error) {
                // Unreadable entries are removed so the next oldest one can be tried.
                try {
                    // If deleting throws, the loop stops with a rejection, because otherwise the
                    // same broken entry would be picked as oldest again.
                    deleteRecursively(requestDir);
                } catch (Exception deleteError) {
                    call.reject("보관된 문서 스캔 결과를 읽지 못했습니다.", deleteError);
                    return;
                }
            }
        }
        // Reached after 20 unusable entries in a row have been removed; more may remain for the
        // next call.
        call.resolve(new JSObject()
            .put("status", "empty")
            .put("pages", new JSArray())
            .put("warnings", new JSArray().put("손상된 스캔 수신 항목을 정리했습니다.")));
    }

    @PluginMethod
    public void ackScan(PluginCall call) {
        // Checked before sanitising, which would put a random id in place of an empty one.
        String scanId = call.getString("scanId", "");
        if (scanId.isEmpty()) {
            call.reject("scanId is required");
            return;
        }
        // Cleaned with the same rules as the scanIds scanFinished creates, so a UUID passes
        // through unchanged and path separators are dropped.
        scanId = safeId(scanId);
        File requestDir = new File(inboxDirectory(), scanId);
        // acknowledged is false for an unknown or already removed id, but the call still resolves,
        // so repeating ackScan does no harm.
        boolean existed = requestDir.exists();
        deleteRecursively(requestDir);
        call.resolve(new JSObject().put("acknowledged", existed).put("scanId", scanId));
    }

    private File inboxDirectory() {
        File directory = new File(getContext().getFilesDir(), INBOX);
        // Created on first use. The exception is caught and turned into a rejection in
        // scanFinished and getPendingScan.
        if (!directory.mkdirs() && !directory.isDirectory()) throw new IllegalStateException("scan inbox unavailable");
        return directory;
    }

    private File oldestPendingScan() {
        File root = inboxDirectory();
        // Only directories that already hold manifest.json count, which hides scans that are still
        // being written.
        File[] candidates = root.listFiles(file -> file.isDirectory() && new File(file, "manifest.json").isFile());
        if (candidates == null || candidates.length == 0) return null;
        // Sorted by oldest modification time, so scans are handed out roughly in the order they
        // were stored.
        Arrays.sort(candidates, Comparator.comparingLong(File::lastModified));
        return candidates[0];
    }

    private long copyUri(ContentResolver resolver, Uri uri, File target, long remainingBudget) throws Exception {
        // A budget that is already used up fails before the source is opened.
        if (remainingBudget <= 0) return -1;
        try (InputStream input = resolver.openInputStream(uri); FileOutputStream output = new FileOutputStream(target)) {
            // A null stream from the resolver counts as failure; the caller deletes the empty
            // target file that was already created.
            if (input == null) return -1;
            byte[] buffer = new byte[64 * 1024];
            long copied = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                copied += count;
                // The check comes before the write, so stopping here leaves only bytes within
                // budget on disk, and the caller deletes that partial file.
                if (copied > remainingBudget) return -1;
                output.write(buffer, 0, count);
            }
            output.flush();
            return copied;
        }
    }

    private byte[] readFile(File file, long limit) throws Exception {
        // Rejects by file length before opening and returns an empty array, which callers read as
        // failure; readManifest passes a 1 MiB limit.
        if (limit <= 0 || file.length() > limit) return new byte[0];
        try (FileInputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            return output.toByteArray();
        }
    }

    private void writeManifest(File requestDir, JSONObject manifest) throws Exception {
        // Written under a temporary name and renamed, so getPendingScan on another thread never
        // reads a partly written manifest.
        File tmp = new File(requestDir, "manifest.json.tmp");
        try (FileOutputStream output = new FileOutputStream(tmp)) {
            output.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
            output.flush();
        }
        // renameTo reports failure by returning false. The exception makes scanFinished delete the
        // directory and reject.
        if (!tmp.renameTo(new File(requestDir, "manifest.json"))) throw new IllegalStateException("manifest rename failed");
    }

    private JSONObject readManifest(File requestDir) throws Exception {
        File file = new File(requestDir, "manifest.json");
        byte[] bytes = readFile(file, 1024 * 1024);
        // An oversized or empty manifest gives an empty string, whose parsing throws, and
        // getPendingScan then deletes the entry.
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    private JSArray jsonArray(JSONArray source) {
        JSArray output = new JSArray();
        if (source == null) return output;
        for (int index = 0; index < source.length(); index++) {
            // optString turns non-string items into text and missing ones into an empty string.
            output.put(source.optString(index, ""));
        }
        return output;
    }

    private String normalizedMode(String mode) {
        return "business_card".equals(mode) ? "business_card" : "document";
    }

    private String safeId(String value) {
        // Only letters, digits, '_' and '-' are kept. 'ab c/1' becomes 'abc1'; '../' becomes empty
        // and is replaced by a new random UUID; results longer than 100 characters are cut to 100.
        String safe = value == null ? "" : value.replaceAll("[^A-Za-z0-9_-]", "");
        return safe.isEmpty() ? UUID.randomUUID().toString() : safe.substring(0, Math.min(100, safe.length()));
    }

    private String isoNow() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // UTC zone makes the literal Z correct.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date());
    }

    private void deleteRecursively(File directory) {
        // Children are deleted first because File.delete removes only empty directories; failed
        // deletes are ignored.
        if (directory == null || !directory.exists()) return;
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        directory.delete();
    }
}
