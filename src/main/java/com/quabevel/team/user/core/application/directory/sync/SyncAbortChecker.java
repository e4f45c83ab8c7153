/*
 * One abort flag shared by a sync job and its stages: the job's onAbort sets it, and a stage
 * calling checkAborted then gets QuabevelAbortedException.
 */
package com.quabevel.team.user.core.application.directory.sync;

import com.quabevel.pro.common.exceptions.QuabevelAbortedException;

public class SyncAbortChecker {

    /**
     * Volatile, so a flag written by the aborting thread is seen by the thread that runs the
     * stages.
     */
    private volatile boolean aborted;


    public void checkAborted() {
        if (aborted) {
            throw new QuabevelAbortedException("Sync with LDAP Configuration aborted");
        }
    }

    public boolean isAborted() {
        return aborted;
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }
}
