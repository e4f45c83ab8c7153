/*
 * Picks out trust store files that the user directory configuration no longer refers to, so the
 * inherited garbage collection can remove them. It takes the inherited list of files created
 * before the given instant and drops the id held in the current directory's TLS options.
 */
package com.quabevel.team.user.core.application.directory;

import com.quabevel.pro.fs.api.FileService;
import com.quabevel.pro.fs.api.gc.AbstractFileGarbageCollector;
import com.quabevel.team.user.core.domain.model.directory.UserDirectoryRepository;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

public class UserDirectoryTrustStoreFileGarbageCollector extends AbstractFileGarbageCollector {
  private final UserDirectoryRepository userDirectoryRepository;

  @Inject
  public UserDirectoryTrustStoreFileGarbageCollector(FileService fileService, UserDirectoryRepository userDirectoryRepository) {
    super( "user-directory-trust-store", fileService );
    this.userDirectoryRepository = userDirectoryRepository;
  }

  // Every trust store file except the one referenced by the directory's TLS options is garbage.
  @Override
  public Collection<String> collectGarbageIds(Instant start) {
    // When no directory exists, or its TLS options are null so the map yields empty, orElse
    // returns every listed id. With ids a, b and c and a directory referencing b, the result is a
    // and c.
    Collection<String> fileIds = getFileIdsOfTypeCreatedBeforeInstant( start );
    return userDirectoryRepository.getUserDirectory()
                                  .map( ud -> ud.getSettings().getServerSettings().getTlsOptions() )
                                  .<Collection<String>>map( tls -> fileIds.stream().filter( fileId -> !Objects.equals( fileId, tls.getTrustStoreFileId() ) )
                                                      .collect( Collectors.toList() ) )
                                  .orElse( fileIds );
  }
}
