/*
 * Carries a cancel flag that one side sets and a running task reads.
 */
package com.elvotia.app.util;

public class WaitingHandler {
    public boolean runCanceled;

    public boolean isRunCanceled() {
        return runCanceled;
    }

    public void setRunCanceled(boolean runCanceled) {
        this.runCanceled = runCanceled;
    }
}
