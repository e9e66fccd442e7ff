/*
 * Runs the ML Kit document scanner for DocumentScannerPlugin and passes its result back. onCreate
 * reads the page limit and gallery flag from the launching intent and builds scanner options. It
 * then gets the scanner's IntentSender and starts it through scannerLauncher. The launcher
 * callback adds the request id and mode to the returned data and finishes with the scanner's own
 * result code.
 */
package co.vallania.time;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;

public class DocumentScannerActivity extends AppCompatActivity {
    /**
     * Assigned as a field initializer, so it is registered before the activity starts, as the
     * result API requires. It is registered again after recreation, so a scan that is still open
     * delivers its result here.
     */
    private final ActivityResultLauncher<IntentSenderRequest> scannerLauncher =
        registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            result -> {
                // The scanner can return no data, for example on cancel; an empty intent still
                // carries the echoed extras back.
                Intent response = result.getData() == null ? new Intent() : result.getData();
                // Copying requestId and mode into the result lets the plugin rebuild them when its
                // saved call is gone.
                response.putExtra("orbixScanRequestId", getIntent().getStringExtra("requestId"));
                response.putExtra("orbixScanMode", getIntent().getStringExtra("mode"));
                setResult(result.getResultCode(), response);
                finish();
            }
        );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the scanner is already showing, and launching again here would start a
        // second scan.
        if (savedInstanceState != null) return;
        // Clamped to 1..MAX_PAGES: an extra of 0 gives 1, 25 gives 10, and a missing extra gives
        // 1.
        int pageLimit = Math.max(1, Math.min(DocumentScannerPlugin.MAX_PAGES, getIntent().getIntExtra("pageLimit", 1)));
        boolean galleryImportAllowed = getIntent().getBooleanExtra("galleryImportAllowed", false);
        GmsDocumentScannerOptions options = new GmsDocumentScannerOptions.Builder()
            .setGalleryImportAllowed(galleryImportAllowed)
            .setPageLimit(pageLimit)
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
            .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
            .build();
        GmsDocumentScanner scanner = GmsDocumentScanning.getClient(options);
        scanner
            .getStartScanIntent(this)
            .addOnSuccessListener(sender -> scannerLauncher.launch(new IntentSenderRequest.Builder(sender).build()))
            .addOnFailureListener(error -> {
                Intent failure = new Intent();
                // A fixed fallback message is used when the exception has no localized message.
                failure.putExtra(
                    "orbixScanError",
                    error.getLocalizedMessage() == null ? "문서 스캐너를 시작하지 못했습니다." : error.getLocalizedMessage()
                );
                // RESULT_FIRST_USER is neither OK nor cancelled, so the plugin rejects its call
                // with the error text stored here.
                setResult(RESULT_FIRST_USER, failure);
                finish();
            });
    }
}
