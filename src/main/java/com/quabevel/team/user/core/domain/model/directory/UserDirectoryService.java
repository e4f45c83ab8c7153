/*
 * Checks credentials and tests connections against the directory server that each call's
 * UserDirectory describes.
 */
package com.quabevel.team.user.core.domain.model.directory;

import com.quabevel.team.user.api.ConnectionStatus;
import com.quabevel.team.user.api.UserFromDirectory;

import java.util.Optional;

public interface UserDirectoryService {

    Optional<UserFromDirectory> authenticate(UserDirectory userDirectory, String name, String password);

    ConnectionStatus testConnection(UserDirectory userDirectory);

}
