// Stand-in for the ML Kit document scanner (no registry here serves it): only the members this
// app calls. The pages are the Uris that the document picker hands back.
package com.google.mlkit.vision.documentscanner;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class GmsDocumentScanningResult {
    private final List<Page> pages;

    private GmsDocumentScanningResult(List<Page> pages) {
        this.pages = pages;
    }

    /** Several picked images come back as ClipData, a single one as data; null when none came. */
    public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) {
        if (data == null) return null;
        List<Page> pages = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int index = 0; index < clip.getItemCount(); index++) {
                Uri uri = clip.getItemAt(index).getUri();
                if (uri != null) pages.add(new Page(uri));
            }
        } else if (data.getData() != null) {
            pages.add(new Page(data.getData()));
        }
        return pages.isEmpty() ? null : new GmsDocumentScanningResult(pages);
    }

    public List<Page> getPages() {
        return pages;
    }

    public static class Page {
        private final Uri imageUri;

        Page(Uri imageUri) {
            this.imageUri = imageUri;
        }

        public Uri getImageUri() {
            return imageUri;
        }
    }
}
