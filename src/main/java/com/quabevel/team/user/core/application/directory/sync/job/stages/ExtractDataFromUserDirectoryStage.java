/*
 * Extraction stage of the sync job. It checks for abort, unwraps the job-specific execution
 * context, and asks the sync service to pull data from the configured directory, recording into
 * the shared report builder. It returns a new context that carries the extraction result for later
 * stages.
 */
package com.quabevel.team.user.core.application.directory.sync.job.stages;

import com.quabevel.pro.job.api.ExecutableJob.ExecutionContext;
import com.quabevel.pro.job.api.ExecutableJob.Stage;
import com.quabevel.team.user.core.application.directory.sync.ExtractDataFromDirectoryResult;
import com.quabevel.team.user.core.application.directory.sync.SyncAbortChecker;
import com.quabevel.team.user.core.application.directory.sync.UserDirectorySyncService;
import com.quabevel.team.user.core.application.directory.sync.job.SyncUserDirectoryException;
import com.quabevel.team.user.core.application.directory.sync.job.SyncUserDirectoryExecutionContext;
import com.quabevel.team.user.core.domain.model.directory.UserDirectory;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ExtractDataFromUserDirectoryStage implements Stage {
    private final UserDirectory userDirectory;
    private final UserDirectorySyncService syncService;
    private final SyncAbortChecker abortChecker;

    @Nonnull
    @Override
    public String description() {
        return "Extract data from LDAP Configuration";
    }

    @Nonnull
    @Override
    public ExecutionContext execute(@Nonnull final ExecutionContext context) {
        // Checked before any directory access, so an abort requested earlier stops the job before
        // this stage does any work.
        abortChecker.checkAborted();
        var stageContext = context.unwrap(SyncUserDirectoryExecutionContext.class);
        // The abort checker is passed down so extraction can also stop partway through. A failed
        // extraction is converted into the sync-failed job exception instead of being returned.
        ExtractDataFromDirectoryResult syncResult = syncService.extractDataFromUserDirectory(userDirectory,
            stageContext.reportBuilder(), abortChecker)
            .getOrElseThrow(SyncUserDirectoryException::syncWithUserDirectoryFailed);

        // Later stages read the result from this returned context, so it must be passed on rather
        // than the incoming one.
        return stageContext.withExtractDataFromDirectoryResult(syncResult);
    }
}
