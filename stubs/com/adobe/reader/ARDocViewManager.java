/*
 * Stand-in for the com.adobe.reader PDF engine's ARDocViewManager (outside code that can't be had here):
 * one open document, read with a plain reader of the PDF's page tree (page count and sizes).
 */
package com.adobe.reader;

import java.io.IOException;

import standin.pdf.PlainPdf;

public class ARDocViewManager {
    private PlainPdf _pdf;

    ARDocViewManager(String filePath) throws IOException {
        _pdf = PlainPdf.open(filePath);
    }

    /** 0 once closed. */
    int getPageCount() {
        return _pdf == null ? 0 : _pdf.getPageCount();
    }

    float getPageWidth(int page) {
        return _pdf.getPageWidth(page);
    }

    float getPageHeight(int page) {
        return _pdf.getPageHeight(page);
    }

    void close() {
        _pdf = null;
    }
}
