/*
 * Pairs a document sort order with a localized display title built from a field label and a
 * direction word.
 */
package com.elvotia.app.model;

import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.PSGlobal;

public class PSDocumentSort {

    public PSGlobal.PSDocumentSortBy documentSortByID;
    public String title;

    /**
     * Private, so instances come only from documentSortFromID.
     */
    private PSDocumentSort(PSGlobal.PSDocumentSortBy documentSortByID, String title) {
        this.documentSortByID = documentSortByID;
        this.title = title;
    }

    /**
     * Each of the six handled sort orders maps to its field label, a space, then the ascending or
     * descending word; for example, the date-create label followed by the ASC string. A value with
     * no case here returns null, and a null id throws NullPointerException at the switch.
     */
    public static PSDocumentSort documentSortFromID(PSGlobal.PSDocumentSortBy id) {
        switch (id) {
            case kPSDocumentSortByDateCreateASC:
                return new PSDocumentSort(PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateCreateASC, String.format("%s %s", PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_DATE_CREATE), PSGlobal.PSLocalizedString(R.string.ASC)));
            case kPSDocumentSortByDateCreateDESC:
                return new PSDocumentSort(PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateCreateDESC, String.format("%s %s", PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_DATE_CREATE), PSGlobal.PSLocalizedString(R.string.DES)));
            case kPSDocumentSortByDateUpdateASC:
                return new PSDocumentSort(PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateASC, String.format("%s %s", PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_DATE_UPDATE), PSGlobal.PSLocalizedString(R.string.ASC)));
            case kPSDocumentSortByDateUpdateDESC:
                return new PSDocumentSort(PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateDESC, String.format("%s %s", PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_DATE_UPDATE), PSGlobal.PSLocalizedString(R.string.DES)));
            case kPSDocumentSortByNameASC:
                return new PSDocumentSort(PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC, String.format("%s %s", PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_DOCUMENT_NAME), PSGlobal.PSLocalizedString(R.string.ASC)));
            case kPSDocumentSortByNameDESC:
                return new PSDocumentSort(PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameDESC, String.format("%s %s", PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_DOCUMENT_NAME), PSGlobal.PSLocalizedString(R.string.DES)));
        }

        return null;
    }
}
