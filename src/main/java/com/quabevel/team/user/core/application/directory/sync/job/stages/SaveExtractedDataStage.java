/*
 * Persisting stage of the sync job. It requires the extraction result stored in the context by the
 * extraction stage, so that stage must run first. It then saves the result through the sync
 * service into the same report builder. On success it logs per-item errors from the report and
 * returns a context holding the final job result message and report. A failed save becomes the
 * save-failed job exception.
 */
package com.quabevel.team.user.core.application.directory.sync.job.stages;

import com.quabevel.pro.job.api.ExecutableJob.ExecutionContext;
import com.quabevel.pro.job.api.ExecutableJob.Stage;
import com.quabevel.team.user.api.sync.SyncGroupError;
import com.quabevel.team.user.api.sync.SyncReport;
import com.quabevel.team.user.api.sync.SyncUserError;
import com.quabevel.team.user.core.application.directory.sync.ExtractDataFromDirectoryResult;
import com.quabevel.team.user.core.application.directory.sync.SyncAbortChecker;
import com.quabevel.team.user.core.application.directory.sync.UserDirectorySyncService;
import com.quabevel.team.user.core.application.directory.sync.job.SyncUserDirectoryException;
import com.quabevel.team.user.core.application.directory.sync.job.SyncUserDirectoryExecutionContext;
import com.quabevel.team.user.core.application.directory.sync.job.SyncUserDirectoryJobResultModel;
import com.quabevel.team.user.core.domain.model.directory.UserDirectory;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@AllArgsConstructor
@Slf4j
public class SaveExtractedDataStage implements Stage {
    private final UserDirectory userDirectory;
    private final UserDirectorySyncService syncService;
    private final SyncAbortChecker abortChecker;

    @Nonnull
    @Override
    public String description() {
        return "Save extracted data";
    }

    @Nonnull
    @Override
    public ExecutionContext execute(@Nonnull final ExecutionContext context) {
        abortChecker.checkAborted();
        var stageContext = context.unwrap(SyncUserDirectoryExecutionContext.class);
        // Throws NullPointerException when no extraction result was stored, which happens if this
        // stage runs before extraction has completed.
        ExtractDataFromDirectoryResult syncResult = Objects.requireNonNull(
            stageContext.extractDataFromDirectoryResult());
        // The error logging runs only on a successful save. Item-level errors therefore do not
        // fail the job; they only appear in the log and the report.
        SyncReport report = syncService.saveExtractedData(syncResult, stageContext.reportBuilder(), abortChecker)
            .onSuccess(this::logErrors)
            .getOrElseThrow(SyncUserDirectoryException::saveSyncedDataFailed);

        // The message embeds the directory name in quotes, for example Synced with LDAP
        // Configuration "corp" successfully.
        return stageContext.withResult(new SyncUserDirectoryJobResultModel(
            String.format("Synced with LDAP Configuration \"%s\" successfully", userDirectory.getName()), report));
    }

    /**
     * Collects every user and group error into one message and logs it once at error level. Each
     * section starts with a blank line and a header line. Each failed item follows on its own
     * line, tab-indented, with its name and the error in parentheses. %n uses the platform line
     * separator.
     */
    private void logErrors(final SyncReport syncReport) {
        StringBuilder msg = new StringBuilder();

        List<SyncUserError> userErrors = syncReport.getUserErrors();
        if (!userErrors.isEmpty()) {
            msg.append(String.format("%nErrors occurred during saving of users extracted from LDAP Configuration:%n"));
            for (SyncUserError ue : userErrors) {
                msg.append(String.format("\t %s (%s)%n", ue.getUser().getUsername(), ue.getError()));
            }
        }

        List<SyncGroupError> groupErrors = syncReport.getGroupErrors();
        if (!groupErrors.isEmpty()) {
            msg.append(String.format("%nErrors occurred during saving of groups extracted from LDAP Configuration:%n"));
            for (SyncGroupError ge : groupErrors) {
                msg.append(String.format("\t %s (%s)%n", ge.getGroup().getName(), ge.getError()));
            }
        }

        // With no user and no group errors the builder stays empty and nothing is logged.
        if (msg.length() > 0) {
            log.error(msg.toString());
        }
    }
}
