/*
 * Wraps the storage upgrade as a patch whose done state comes from storage itself: it counts as
 * done once storage reports that no update is needed.
 */
package com.elvotia.app.patch;

import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.util.PSException;

public class PatchStorage extends APatch {
    public PatchStorage() {

    }

    @Override
    public void main() throws PSException {
        PSStorage.defaultStorage().updateStorageToCurrentVersion();
    }

    @Override
    public boolean isDone() {
        return !PSStorage.defaultStorage().needUpdate();
    }
}
