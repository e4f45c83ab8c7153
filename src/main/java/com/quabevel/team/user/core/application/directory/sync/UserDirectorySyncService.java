/*
 * Two-step sync contract: extract users and groups from a directory, then save that result. Both
 * steps take the same report builder and abort checker, and each returns its outcome wrapped in a
 * vavr Try.
 */
package com.quabevel.team.user.core.application.directory.sync;

import com.quabevel.team.user.api.sync.SyncReport;
import com.quabevel.team.user.core.domain.model.directory.UserDirectory;

import io.vavr.control.Try;

import javax.annotation.Nonnull;

public interface UserDirectorySyncService {

    /**
     * The successful result is the input expected by saveExtractedData.
     */
    @Nonnull
    Try<ExtractDataFromDirectoryResult> extractDataFromUserDirectory(UserDirectory userDirectory,
                                                                     SyncReport.SyncReportBuilder reportBuilder,
                                                                     SyncAbortChecker abortChecker);

    @Nonnull
    Try<SyncReport> saveExtractedData(ExtractDataFromDirectoryResult extractedData,
                                      SyncReport.SyncReportBuilder reportBuilder,
                                      SyncAbortChecker abortChecker);
}
