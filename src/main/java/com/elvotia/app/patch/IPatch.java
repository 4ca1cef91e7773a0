package com.elvotia.app.patch;

import com.elvotia.app.util.PSException;

/**
 * A one-time data migration run by PatchTask. getId is the preference key of its done flag.
 */
public interface IPatch {
    String getId();

    boolean isDone();

    void setDone(boolean done);

    void main() throws PSException;
}
