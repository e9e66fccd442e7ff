// Stand-in for the ML Kit document scanner (no registry here serves it): only the members this
// app calls. The camera scanner of Google Play services is a device and is not rebuilt.
package com.google.mlkit.vision.documentscanner;

/**
 * Scanner settings. The stand-in's scan is the system document picker, which always imports
 * from storage and hands back JPEG images, so only the page limit changes what it does.
 */
public class GmsDocumentScannerOptions {
    public static final int RESULT_FORMAT_JPEG = 1;
    public static final int SCANNER_MODE_FULL = 1;

    final int pageLimit;

    private GmsDocumentScannerOptions(int pageLimit) {
        this.pageLimit = pageLimit;
    }

    public static class Builder {
        private int pageLimit = 1;

        public Builder setGalleryImportAllowed(boolean allowed) {
            return this;
        }

        public Builder setPageLimit(int pageLimit) {
            this.pageLimit = pageLimit;
            return this;
        }

        public Builder setResultFormats(int... formats) {
            return this;
        }

        public Builder setScannerMode(int mode) {
            return this;
        }

        public GmsDocumentScannerOptions build() {
            return new GmsDocumentScannerOptions(pageLimit);
        }
    }
}
