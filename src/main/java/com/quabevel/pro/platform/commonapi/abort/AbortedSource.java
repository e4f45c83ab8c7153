/*
 * Contract between work that polls for cancellation and the code that cancels it; checkAborted is
 * the throwing form of isAborted.
 */
package com.quabevel.pro.platform.commonapi.abort;

/**
 * Tells running work that the user aborted it. Polling {@link #isAborted()} runs the callback set with
 * {@link #setOnAborted} once the work is aborted.
 */
public interface AbortedSource {

    boolean isAborted();

    /**
     * @throws com.quabevel.pro.common.exceptions.QuabevelAbortedException when aborted
     */
    void checkAborted();

    void setOnAborted(Runnable onAborted);
}
