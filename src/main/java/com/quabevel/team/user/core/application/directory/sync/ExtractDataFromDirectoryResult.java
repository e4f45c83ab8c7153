/*
 * Holds the users and groups read from a user directory in one sync run, which the sync service
 * returns from extraction and later takes as input to save. The constructor annotation names its
 * parameters "users" and "groups", so bean tools can map properties onto them.
 */
package com.quabevel.team.user.core.application.directory.sync;

import com.quabevel.team.user.api.GroupFromDirectory;
import com.quabevel.team.user.api.UserFromDirectory;

import java.beans.ConstructorProperties;
import java.util.Collection;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"users", "groups"}))
public class ExtractDataFromDirectoryResult {

    @Nonnull private final Collection<UserFromDirectory> users;
    @Nonnull private final Collection<GroupFromDirectory> groups;
}
