/*
 * Input for creating a sync job, holding the directory representation that createExecutableJob
 * maps and syncs. It is a mutable bean with an empty constructor and a named all-arguments
 * constructor.
 */
package com.quabevel.team.user.core.application.directory.sync.job;

import com.quabevel.pro.job.api.ExecutableJobParameters;
import com.quabevel.team.user.api.UserDirectoryRepresentation;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"userDirectory"}))
@NoArgsConstructor
public class SyncUserDirectoryJobParameters implements ExecutableJobParameters {

    private UserDirectoryRepresentation userDirectory;
}
