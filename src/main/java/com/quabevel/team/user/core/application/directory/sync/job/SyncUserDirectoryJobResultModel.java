/*
 * The result a directory-sync job returns: a summary message and the full report of changes and
 * failures.
 */
package com.quabevel.team.user.core.application.directory.sync.job;

import com.quabevel.pro.job.api.JobResultModel;
import com.quabevel.team.user.api.sync.SyncReport;

import lombok.Value;

@Value
public class SyncUserDirectoryJobResultModel implements JobResultModel {
    String message;
    SyncReport report;
}
