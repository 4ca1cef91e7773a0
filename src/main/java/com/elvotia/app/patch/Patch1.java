/*
 * Reconciles page records with the files in the original-image folder. First it deletes, through
 * the persistence service, each page whose original file is absent and whose processing is
 * unfinished. Then it deletes every file in the folder whose name no page refers to. Any failure
 * reaches the caller as a PSException.
 */
package com.elvotia.app.patch;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Patch1 extends APatch {

    public Patch1() {

    }

    @Override
    public void main() throws PSException {
        try {
            DBService dao = PSStorage.defaultStorage().dbService();
            File dir = FileUtil.pathForOriginalImageFolder();
            // Snapshot of names taken before any page is deleted; contains scans this list once
            // per page.
            List<String> existedFilenames = Arrays.asList(dir.list());

            List<PSPage> pages = dao.selectAllPages();
            ArrayList<String> pageOriginalFilenames = new ArrayList<String>();
            if (pages.size() > 0) {
                for (int i = 0; i < pages.size(); i ++) {
                    PSPage page = pages.get(i);
                    boolean isOriginalFileExisted = existedFilenames.contains(page.originalFileName);
                    // A completed page is kept even when its original file is gone.
                    if (!isOriginalFileExisted && !page.isProcessCompleted) {
                        PSPersistenceService.sharedInstance().deletePage(page);
                    }

                    // collect valid page original filename (associated with page object)
                    if (!pageOriginalFilenames.contains(page.originalFileName)) {
                        // Names of pages deleted just above are still added, but their files were
                        // already absent, so this has no effect on the sweep below.
                        pageOriginalFilenames.add(page.originalFileName);
                    }
                }
            }

            // remove all invalid page original image
            File[] existedFiles = dir.listFiles();
            for (File file : existedFiles)
            {
                if (!pageOriginalFilenames.contains(file.getName())) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            // A PSException passes through unchanged; any other exception is wrapped so callers
            // handle one type.
            if (e instanceof PSException) {
                throw (PSException)e;
            }
            throw new PSException(e);
        }
    }
}
