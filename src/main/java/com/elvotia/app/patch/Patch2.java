/*
 * Checks every page's original and result image files, counting a file as present only if it
 * exists and is non-empty. A completed page with no result keeps its record but has its completed
 * flag cleared if the original survives; otherwise it is deleted. An unfinished page with no
 * original is deleted. Any failure reaches the caller as a PSException.
 */
package com.elvotia.app.patch;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;

import java.io.File;
import java.util.List;

public class Patch2 extends APatch {

    public Patch2() {

    }

    @Override
    public void main() throws PSException {
        try {
            List<PSPage> pages = PSStorage.defaultStorage().dbService().selectAllPages();
            if (pages.size() > 0) {
                for (int i = 0; i < pages.size(); i++) {
                    PSPage page = pages.get(i);
                    File originalFile = page.absoluteOriginalImagePath();
                    File resultFile = page.absoluteResultImagePath();

                    // A zero-byte file counts as missing: length 0 makes the flag false even
                    // though exists() is true.
                    boolean isOriginalExisted = originalFile.exists() && originalFile.length() > 0;
                    boolean isResultExisted = resultFile.exists() && resultFile.length() > 0;

                    if (page.isProcessCompleted) {
                        // if result file isn't existed
                        if (!isResultExisted) {
                            if (isOriginalExisted) {
                                // The cleared flag is written back through updatePSPage so the
                                // change outlives this run.
                                page.isProcessCompleted = false;
                                PSStorage.defaultStorage().dbService().updatePSPage(page, false);
                            } else {
                                PSPersistenceService.sharedInstance().deletePage(page);
                            }
                        }
                    } else {
                        // An unfinished page that still has its original is left untouched
                        // whatever its result file is.
                        if (!isOriginalExisted) {
                            PSPersistenceService.sharedInstance().deletePage(page);
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (e instanceof PSException) {
                throw (PSException)e;
            }
            throw new PSException(e);
        }
    }
}
