/*
 * Loads and saves the one UserDirectory configuration; get returns empty when none exists.
 */
package com.quabevel.team.user.core.domain.model.directory;

import java.util.Optional;

public interface UserDirectoryRepository {
    Optional<UserDirectory> getUserDirectory();
    void saveUserDirectory(UserDirectory directory);
}
