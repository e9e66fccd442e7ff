// Stand-in for the ML Kit document scanner (no registry here serves it): only the members this
// app calls. The camera scanner is a device and is not rebuilt; its scan opens the system's
// document picker for JPEG images instead.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {
    private final GmsDocumentScannerOptions options;

    GmsDocumentScanner(GmsDocumentScannerOptions options) {
        this.options = options;
    }

    /** Fails, as the real scanner does when its module is missing, when no picker is installed. */
    public Task<IntentSender> getStartScanIntent(Activity activity) {
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("image/jpeg")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, options.pageLimit > 1);
        if (picker.resolveActivity(activity.getPackageManager()) == null) {
            return Tasks.forException(new IllegalStateException("문서 선택기를 찾을 수 없습니다."));
        }
        PendingIntent pending = PendingIntent.getActivity(
            activity, 0, picker, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return Tasks.forResult(pending.getIntentSender());
    }
}
