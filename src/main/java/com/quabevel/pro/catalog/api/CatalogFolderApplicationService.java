/*
 * Declares setup of a user's home folder from user id and username.
 */
package com.quabevel.pro.catalog.api;

public interface CatalogFolderApplicationService {

  void initializeUserHomeFolder(String userId, String username);

  boolean initializeUserHomeFolderIfMissing(String userId, String username);
}
