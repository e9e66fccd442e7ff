/*
 * Drives DocumentScannerPlugin through the running app's bridge the way the web side would, and
 * plays the parts Android plays between the plugin and the scanner. The plugin's launch of
 * DocumentScannerActivity is caught, and that activity is built from the caught intent. The
 * picker's answer is fed to it, and its result is handed back to MainActivity. The tests cover the
 * pending-scan inbox from result to acknowledgement, cancellation, a picker that cannot be found,
 * memory-based availability, page-limit options, the byte budget and a broken inbox entry.
 */
package co.vallania.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.JSObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DocumentScannerPluginTest extends RunningAppTest {
    @Test
    public void scanOfTwoPagesIsKeptUntilAcknowledged() throws Exception {
        installPicker();
        Intent picked = pages(jpeg("a.jpg", 40, 30), jpeg("b.jpg", 20, 10));
        JSObject scan = scan(new JSObject().put("requestId", "req-1"), Activity.RESULT_OK, picked).resolved();
        assertEquals("success", scan.getString("status"));
        assertEquals(2, scan.getInt("pageCount"));

        JSObject pending = WebSide.resolve(bridge, "DocumentScanner", "getPendingScan", new JSObject());
        assertEquals(scan.getString("scanId"), pending.getString("scanId"));
        assertEquals("req-1", pending.getString("requestId"));
        JSONObject first = pending.getJSONArray("pages").getJSONObject(0);
        assertTrue(first.getString("dataUrl").startsWith("data:image/jpeg;base64,/9j/"));
        assertEquals(40, first.getInt("width"));
        assertEquals(30, first.getInt("height"));
        assertEquals(10, pending.getJSONArray("pages").getJSONObject(1).getInt("height"));

        JSObject ack = WebSide.resolve(bridge, "DocumentScanner", "ackScan", new JSObject().put("scanId", scan.getString("scanId")));
        assertTrue(ack.getBool("acknowledged"));
        assertEquals("empty", WebSide.resolve(bridge, "DocumentScanner", "getPendingScan", new JSObject()).getString("status"));
    }

    @Test
    public void scanThatFinishesAfterTheAppIsRecreatedIsKeptInTheInbox() throws Exception {
        installPicker();
        WebSide.call(bridge, "DocumentScanner", "scanDocument", new JSObject().put("requestId", "req-2"));
        ShadowActivity.IntentForResult started = awaitStartedScanner();
        // Android recreates the app twice while the scanner runs; the second time Capacitor has
        // no call left to restore.
        controller.recreate();
        controller.recreate();
        // recreate destroys the old activity, so main and bridge must point at the new one before
        // the result is dispatched to it.
        main = controller.get();
        bridge = main.getBridge();
        finishScanner(started, Activity.RESULT_OK, pages(jpeg("c.jpg", 8, 8), jpeg("d.jpg", 8, 8)));

        JSObject pending = WebSide.resolve(bridge, "DocumentScanner", "getPendingScan", new JSObject());
        assertEquals("success", pending.getString("status"));
        assertEquals("req-2", pending.getString("requestId"));
        assertEquals(2, pending.getJSONArray("pages").length());
    }

    @Test
    public void cancelledScanResolvesCancelled() {
        installPicker();
        // With the picker installed, a canceled picker result resolves rather than rejects.
        assertEquals("cancelled", scan(new JSObject(), Activity.RESULT_CANCELED, null).resolved().getString("status"));
    }

    @Test
    public void scannerThatFailedToStartRejectsWithItsMessage() {
        // No picker is installed here, so the scanner cannot start, and the plugin rejects with
        // that message. The given result code is never dispatched, because no picker request
        // exists.
        assertEquals("문서 선택기를 찾을 수 없습니다.", scan(new JSObject(), Activity.RESULT_OK, null).rejected());
    }

    @Test
    public void availabilityFollowsTotalMemory() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // With 4 GiB of total memory the scanner reports available; with 1 GiB it reports
        // unavailable with a reason. The same MemoryInfo is changed and set again for the second
        // case.
        memory.totalMem = 4L * 1024 * 1024 * 1024;
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        JSObject high = WebSide.resolve(bridge, "DocumentScanner", "isAvailable", new JSObject());
        assertTrue(high.getBool("available"));
        assertEquals("google_mlkit", high.getString("provider"));

        memory.totalMem = 1024L * 1024 * 1024;
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        JSObject low = WebSide.resolve(bridge, "DocumentScanner", "isAvailable", new JSObject());
        assertFalse(low.getBool("available"));
        assertEquals("기기 메모리가 ML Kit 문서 스캐너 최소 사양보다 낮습니다.", low.getString("reason"));
    }

    @Test
    public void pageLimitIsClampedAndBusinessCardsDefaultToTwo() {
        // The limit is clamped to the range 1 through 10: 25 becomes 10 and 0 becomes 1.
        assertEquals(10, startedScanner(new JSObject().put("pageLimit", 25)).intent.getIntExtra("pageLimit", -1));
        assertEquals(1, startedScanner(new JSObject().put("pageLimit", 0)).intent.getIntExtra("pageLimit", -1));
        // Business-card mode without a limit gets 2 pages, and the mode is passed on to the
        // scanner activity.
        Intent card = startedScanner(new JSObject().put("mode", "business_card")).intent;
        assertEquals(2, card.getIntExtra("pageLimit", -1));
        assertEquals("business_card", card.getStringExtra("mode"));
    }

    @Test
    public void pageOverTheBudgetIsSkippedWithAWarning() throws Exception {
        installPicker();
        File big = new File(main.getCacheDir(), "big.jpg");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // setLength makes the file one byte over 35 MiB without writing its contents, enough
            // to exceed the whole budget on its own.
            file.setLength(35L * 1024 * 1024 + 1);
        }
        // Only the oversized first page is dropped. The small second page is kept, and the warning
        // names position 1.
        JSObject scan = scan(new JSObject(), Activity.RESULT_OK, pages(Uri.fromFile(big), jpeg("small.jpg", 8, 8))).resolved();
        assertEquals(1, scan.getInt("pageCount"));
        JSObject pending = WebSide.resolve(bridge, "DocumentScanner", "getPendingScan", new JSObject());
        assertEquals(1, pending.getJSONArray("pages").length());
        assertEquals("1번째 스캔 페이지가 손상됐거나 전체 35MB 제한을 초과했습니다.", pending.getJSONArray("warnings").getString(0));
    }

    @Test
    public void brokenEntryIsRemovedAndAckNeedsAScanId() throws Exception {
        File broken = new File(main.getFilesDir(), "document-scan-inbox/broken");
        assertTrue(broken.mkdirs());
        // This manifest cannot be parsed, so reading the inbox deletes its whole folder and still
        // answers empty.
        Files.write(new File(broken, "manifest.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
        assertEquals("empty", WebSide.resolve(bridge, "DocumentScanner", "getPendingScan", new JSObject()).getString("status"));
        assertFalse(broken.exists());

        assertEquals("scanId is required", WebSide.reject(bridge, "DocumentScanner", "ackScan", new JSObject()));
    }

    /** A device has a document picker; without one the stand-in scanner fails to start. */
    private void installPicker() {
        ComponentName picker = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        // Registers an activity under the platform documents UI package that answers
        // ACTION_OPEN_DOCUMENT for images, so the scanner's open-document request resolves to an
        // activity.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException error) {
            // Rethrown unchecked so the helper needs no throws clause.
            throw new AssertionError(error);
        }
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(picker, filter);
    }

    /** A camera's page: a JPEG written to the app's cache. */
    private Uri jpeg(String name, int width, int height) throws Exception {
        File file = new File(main.getCacheDir(), name);
        // A blank RGB image of the given size; the assertions use only its dimensions and JPEG
        // encoding.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return Uri.fromFile(file);
    }

    private static Intent pages(Uri first, Uri second) {
        // Two ClipData items are the shape in which the picker's result carries several pages.
        ClipData clip = ClipData.newRawUri("pages", first);
        clip.addItem(new ClipData.Item(second));
        Intent picked = new Intent();
        picked.setClipData(clip);
        return picked;
    }

    private ShadowActivity.IntentForResult startedScanner(JSObject options) {
        WebSide.call(bridge, "DocumentScanner", "scanDocument", options);
        return awaitStartedScanner();
    }

    /** Waits until the plugin starts DocumentScannerActivity. */
    private ShadowActivity.IntentForResult awaitStartedScanner() {
        // Fails unless the next activity started for a result is DocumentScannerActivity.
        ShadowActivity.IntentForResult started = awaitStartedForResult();
        assertEquals(DocumentScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /**
     * Runs a scan as Android joins it: the plugin starts DocumentScannerActivity, that starts the
     * scanner's picker, the picker's result goes back to it and its result back to MainActivity.
     */
    private WebSide.Answer scan(JSObject options, int pickerResultCode, Intent pickerData) {
        // The answer is taken before the scan finishes, so the caller reads its outcome after
        // finishScanner has delivered the result.
        WebSide.Answer answer = WebSide.call(bridge, "DocumentScanner", "scanDocument", options);
        finishScanner(awaitStartedScanner(), pickerResultCode, pickerData);
        return answer;
    }

    /** Runs the started DocumentScannerActivity with the picker's answer and hands its result to MainActivity. */
    private void finishScanner(ShadowActivity.IntentForResult started, int pickerResultCode, Intent pickerData) {
        try (ActivityController<DocumentScannerActivity> scanner =
                 Robolectric.buildActivity(DocumentScannerActivity.class, started.intent).setup()) {
            // Lets the activity's queued start work run, so its picker request is recorded before
            // it is read.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity shadowScanner = shadowOf(scanner.get());
            ShadowActivity.IntentSenderRequest picker = shadowScanner.getLastIntentSenderRequest();
            // Null when the picker could not start; the activity's own result is then forwarded as
            // it is.
            if (picker != null) {
                scanner.get().getActivityResultRegistry().dispatchResult(picker.requestCode, pickerResultCode, pickerData);
            }
            // Forwarded under the request code the plugin used, which is how Android routes the
            // result back to MainActivity. Closing the controller afterwards destroys the scanner
            // activity.
            main.getActivityResultRegistry()
                .dispatchResult(started.requestCode, shadowScanner.getResultCode(), shadowScanner.getResultIntent());
        }
    }
}
