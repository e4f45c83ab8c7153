/*
 * Declares the user directory use cases: uploading and naming trust store files, reading, saving,
 * enabling and testing the directory configuration, and reading or triggering synchronization.
 */
package com.quabevel.team.user.api;

import java.io.InputStream;
import java.util.Optional;

public interface UserDirectoryApplicationService {
  Optional<String> trustedStoreName(String trustedStoreFileid);

  String uploadTrustedStore(String filename, InputStream inputStream);

  Optional<UserDirectoryRepresentation> getUserDirectory();

  Optional<UserDirectoryRepresentation> enable(String name, boolean enable);

  UserDirectoryRepresentation saveUserDirectory(UserDirectoryRepresentation userDirectory);

  Optional<LastSyncRepresentation> getLastSync();

  void syncNow();

  TestConnectionRepresentation testConnection(UserDirectoryRepresentation userDirectory);
}
