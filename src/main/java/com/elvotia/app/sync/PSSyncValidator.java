/*
 * Accepts a document or page only if it is non-null, its id is from 1000000000 to 1999999999, and
 * its modify date is set; this is the same ten-digit range the sync file-name patterns accept.
 */
package com.elvotia.app.sync;

import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;

public class PSSyncValidator {

    public static boolean validatePSDocument(PSDocument doc) {
        return (doc != null
                && doc.documentID >= 1000000000
                && doc.documentID < 2000000000
                && doc.dateModify != null);
    }

    public static boolean validatePSPage(PSPage page) {
        return (page != null
                && page.pageID >= 1000000000
                && page.pageID < 2000000000
                && page.dateModify != null);
    }
}
