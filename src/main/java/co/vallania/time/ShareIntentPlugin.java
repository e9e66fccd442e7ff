/*
 * Exposes one web-callable method that turns the activity's current send or multi-send intent into
 * a JSON answer: the subject and text extras, plus each shared stream read fully into a base64
 * data URL. Streams are read one by one against a shared byte budget, so a later file gets only
 * what earlier ones left. A failure skips just that file with a warning. Once the answer is built,
 * the activity's intent is swapped for an empty one, so a second call reports empty.
 */
package co.vallania.time;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Hands the share that MainActivity keeps as its intent over to the web side, once. The web side
 * reads it after the `orbix-native-share-pending` event, or on load for a share that launched the
 * app.
 */
@CapacitorPlugin(name = "ShareIntent")
public class ShareIntentPlugin extends Plugin {
    @PluginMethod
    public void getPendingShare(PluginCall call) {
        Activity activity = getActivity();
        Intent intent = activity == null ? null : activity.getIntent();
        String action = intent == null ? null : intent.getAction();
        // Any other action answers empty, including the empty intent left by an earlier call. A
        // null activity also ends here, because its action is null.
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            call.resolve(new JSObject().put("status", "empty"));
            return;
        }
        JSArray files = new JSArray();
        JSArray warnings = new JSArray();
        ContentResolver resolver = getContext().getContentResolver();
        List<Uri> uris = sharedUris(intent);
        // Sum of accepted bytes only. Rejected files add nothing, so a skipped file does not
        // shrink the budget for the next one.
        long totalBytes = 0;
        for (int index = 0; index < uris.size(); index++) {
            Uri uri = uris.get(index);
            // An unreadable or over-budget file is skipped with a warning, and the rest are kept. All
            // files of one share keep within the scanner's 35 MiB budget.
            byte[] bytes = readUri(resolver, uri, DocumentScannerPlugin.MAX_TOTAL_BYTES - totalBytes);
            if (bytes == null) {
                // The warning counts from one: with three files and the second unreadable, it
                // names the 2nd file and files holds two entries.
                warnings.put((index + 1) + "번째 공유 파일을 읽지 못했거나 전체 35MB 제한을 초과했습니다.");
                continue;
            }
            totalBytes += bytes.length;
            String mimeType = resolver.getType(uri);
            // The provider's type wins. Otherwise the intent's own type is used, and the generic
            // binary type only when both are missing.
            if (mimeType == null) mimeType = intent.getType() == null ? "application/octet-stream" : intent.getType();
            files.put(new JSObject()
                .put("name", displayName(resolver, uri))
                .put("mimeType", mimeType)
                .put("sizeBytes", bytes.length)
                .put("dataUrl", "data:" + mimeType + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)));
        }
        JSObject result = new JSObject()
            .put("status", "success")
            .put("title", extraText(intent, Intent.EXTRA_SUBJECT))
            .put("text", extraText(intent, Intent.EXTRA_TEXT))
            .put("files", files)
            .put("warnings", warnings);
        // The share is replaced by a plain intent on the UI thread, where onNewIntent sets it, so
        // the same share is handed over once. A newer share that arrived meanwhile is kept.
        activity.runOnUiThread(() -> {
            // Compared by reference. If onNewIntent has set a newer share in the meantime,
            // getIntent returns a different object, and the newer share stays for the next call.
            if (activity.getIntent() == intent) activity.setIntent(new Intent());
            call.resolve(result);
        });
    }

    private List<Uri> sharedUris(Intent intent) {
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            // Null items are dropped so later steps can use each Uri directly. A send without any
            // stream yields an empty list and a success with no files.
            List<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) {
                for (Uri uri : streams) if (uri != null) uris.add(uri);
            }
        } else {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) uris.add(uri);
        }
        return uris;
    }

    private Object extraText(Intent intent, String key) {
        CharSequence value = intent.getCharSequenceExtra(key);
        // A missing extra is sent as JSON null.
        return value == null ? JSONObject.NULL : value.toString();
    }

    // Returns null when there is no budget, no stream, a read error, or too many bytes.
    private byte[] readUri(ContentResolver resolver, Uri uri, long remainingBudget) {
        // A zero or negative budget, as after earlier files used it all, rejects without opening
        // the stream.
        if (remainingBudget <= 0) return null;
        try (InputStream input = resolver.openInputStream(uri); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) return null;
            byte[] buffer = new byte[64 * 1024];
            long copied = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                copied += count;
                // Checked before writing, so memory never holds more than the budget. With 10
                // bytes left, a 10-byte stream is accepted and an 11-byte one is rejected.
                if (copied > remainingBudget) return null;
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } catch (Exception error) {
            return null;
        }
    }

    // The provider's display name, else the last path segment of the Uri.
    private String displayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        } catch (Exception ignored) {
            // Falls back to the Uri below.
        }
        String segment = uri.getLastPathSegment();
        // Reached when the query fails, returns no row or gives a null name.
        return segment == null ? "shared-file" : segment;
    }
}
