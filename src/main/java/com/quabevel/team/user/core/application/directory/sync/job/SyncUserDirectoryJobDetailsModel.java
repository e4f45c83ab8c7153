/*
 * Mutable bean holding the id of the directory that one sync run works on. It has a no-argument
 * constructor and an all-arguments constructor whose parameter is named "userDirectoryId".
 */
package com.quabevel.team.user.core.application.directory.sync.job;

import com.quabevel.pro.job.api.JobDetailsModel;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"userDirectoryId"}))
@NoArgsConstructor
public class SyncUserDirectoryJobDetailsModel implements JobDetailsModel {

    private String userDirectoryId;
}
