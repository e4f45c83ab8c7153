/*
 * Keeps an abort flag that abort() sets and that isAborted() and checkAborted() read, plus a
 * one-shot callback. takeOnAborted hands out the callback and clears it under the lock, so abort()
 * and a polling isAborted() never both run it. A callback set after abort() runs on the next
 * isAborted() poll, while checkAborted() only throws and never runs it.
 */
package com.quabevel.pro.platform.commonapi.abort;

import com.quabevel.pro.common.exceptions.QuabevelAbortedException;

/**
 * An abort source the caller aborts explicitly, for example when the user cancels an import.
 */
public class AbortTracker implements AbortedSource {
    private volatile boolean aborted;
    private volatile Runnable onAborted;

    public void abort() {
        aborted = true;
        Runnable callback = takeOnAborted();
        if (callback != null) {
            callback.run();
        }
    }

    @Override
    public boolean isAborted() {
        if (aborted) {
            Runnable callback = takeOnAborted();
            if (callback != null) {
                callback.run();
            }
        }
        return aborted;
    }

    private synchronized Runnable takeOnAborted() {
        Runnable callback = onAborted;
        onAborted = null;
        return callback;
    }

    @Override
    public void checkAborted() {
        if (aborted) {
            throw new QuabevelAbortedException("Operation aborted");
        }
    }

    @Override
    public void setOnAborted(Runnable onAborted) {
        this.onAborted = onAborted;
    }
}
