package com.elvotia.app.patch;

/**
 * Base patch: the id is the class name, and the done flag is kept in memory (PatchTask loads and
 * saves it).
 */
public abstract class APatch implements IPatch {

    private boolean done = false;

    @Override
    public String getId() {
        return getClass().getSimpleName();
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public void setDone(boolean done) {
        this.done = done;
    }
}
