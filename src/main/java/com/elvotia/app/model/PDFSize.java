package com.elvotia.app.model;

/**
 * One row of the PDF file-size list: the text it shows.
 */
public class PDFSize {
    private String size;

    public PDFSize(String size) {
        this.size = size;
    }

    public String getSize() {
        return size;
    }
}
