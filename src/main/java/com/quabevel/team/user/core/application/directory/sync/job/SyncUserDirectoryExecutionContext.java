/*
 * Per-run state passed between stages: a report builder plus optional extraction and job results.
 * The fields are final, so a stage records progress by getting a copy from a @With method. Getters
 * are fluent, for example reportBuilder() rather than getReportBuilder().
 */
package com.quabevel.team.user.core.application.directory.sync.job;

import com.quabevel.pro.job.api.ExecutableJob;
import com.quabevel.team.user.api.sync.SyncReport;
import com.quabevel.team.user.core.application.directory.sync.ExtractDataFromDirectoryResult;

import java.beans.ConstructorProperties;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.With;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@EqualsAndHashCode
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({
    "reportBuilder", "extractDataFromDirectoryResult", "result"
}))
public class SyncUserDirectoryExecutionContext implements ExecutableJob.ExecutionContext {

    private final SyncReport.SyncReportBuilder reportBuilder;
    // Null until extraction has stored its result. withExtractDataFromDirectoryResult returns a
    // new context and leaves this one unchanged.
    @With @Nullable private final ExtractDataFromDirectoryResult extractDataFromDirectoryResult;
    @With @Nullable private final SyncUserDirectoryJobResultModel result;


    public static SyncUserDirectoryExecutionContext create() {
        // Starts each run with a fresh report builder and no results.
        return new SyncUserDirectoryExecutionContext(SyncReport.builder(), null, null);
    }
}
