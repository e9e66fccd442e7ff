/*
 * Checks how the ShareIntent plugin passes content shared to the app on to the web side. A share
 * that launches the app is held until the web asks for it with getPendingShare, and is then
 * cleared. A share that arrives while the app runs is announced to the WebView by an event, then
 * handed over with each file's name, size and contents as a data URL.
 */
package co.vallania.time;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShareIntentPluginTest {
    @Test
    public void textShareThatLaunchesTheAppIsHandedOverOnce() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "회의록")
            .putExtra(Intent.EXTRA_TEXT, "내일 10시");
        // The share is the launch intent here, and try-with-resources closes the activity even
        // when an assertion fails.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, share).setup()) {
            Bridge bridge = controller.get().getBridge();
            JSObject first = WebSide.resolve(bridge, "ShareIntent", "getPendingShare", new JSObject());
            assertEquals("success", first.getString("status"));
            assertEquals("회의록", first.getString("title"));
            assertEquals("내일 10시", first.getString("text"));
            assertEquals(0, first.getJSONArray("files").length());
            // A second request straight after gets empty, which shows the pending share is cleared
            // once it has been handed over.
            assertEquals("empty", WebSide.resolve(bridge, "ShareIntent", "getPendingShare", new JSObject()).getString("status"));
        }
    }

    @Test
    public void fileShareArrivingWhileRunningIsAnnouncedAndHandedOverWithItsBytes() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            File file = new File(controller.get().getCacheDir(), "memo.txt");
            // Written under the app's own cache directory so that the file Uri below points to
            // five bytes the plugin can read.
            Files.write(file.toPath(), "orbix".getBytes(StandardCharsets.UTF_8));
            controller.newIntent(new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
            // newIntent only delivers the intent, so idling lets work posted to the main looper
            // run before the WebView is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Bridge bridge = controller.get().getBridge();
            assertEquals("window.dispatchEvent(new Event('orbix-native-share-pending'))",
                shadowOf(bridge.getWebView()).getLastEvaluatedJavascript());

            JSObject share = WebSide.resolve(bridge, "ShareIntent", "getPendingShare", new JSObject());
            JSONObject sent = share.getJSONArray("files").getJSONObject(0);
            assertEquals("memo.txt", sent.getString("name"));
            // "orbix" is five UTF-8 bytes, so sizeBytes is the raw length, not the length of its
            // Base64 text.
            assertEquals(5, sent.getInt("sizeBytes"));
            assertEquals("data:text/plain;base64," + Base64.encodeToString("orbix".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                sent.getString("dataUrl"));
        }
    }
}
