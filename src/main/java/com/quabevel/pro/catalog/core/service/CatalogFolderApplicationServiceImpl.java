/*
 * Creates per-user home folders under the shared users folder. initializeUserHomeFolder always
 * builds a home folder plus a child "Scheduled Events" folder and saves both in one call.
 * initializeUserHomeFolderIfMissing locks the name and checks for an existing entity, and only
 * when none exists does it delegate to that method.
 */
package com.quabevel.pro.catalog.core.service;

import com.quabevel.pro.catalog.api.CatalogFolderApplicationService;
import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.tx.Transactional;

import jakarta.inject.Inject;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CatalogFolderApplicationServiceImpl implements CatalogFolderApplicationService {
    private static final Logger log = LoggerFactory.getLogger(CatalogFolderApplicationServiceImpl.class);

    private CatalogRepository catalogRepository;
    private EntityIdService entityIdService;

    @Inject
    public CatalogFolderApplicationServiceImpl(CatalogRepository catalogRepository,
                                               EntityIdService entityIdService) {
        this.catalogRepository = catalogRepository;
        this.entityIdService = entityIdService;
    }

    /**
     * Both ids come from entityIdService, and the scheduled-events folder takes the new home
     * folder's id as its parent. For this reason the two are saved together, with the parent
     * passed ahead of its child.
     */
    @Override
    @Transactional
    public void initializeUserHomeFolder(String userId, String username) {
        log.info("Initialize User Home Folder for '{}'", username);
        Folder folder = new Folder(
                entityIdService.generate(),
                Folder.USERS_FOLDER_ENTITY_ID, username, userId, FolderType.USER_HOME);
        Folder scheduledEvents = new Folder(entityIdService.generate(), folder.getId(), "Scheduled Events",
                userId, FolderType.SCHEDULED_EVENTS);
        catalogRepository.saveEntity(userId, folder, scheduledEvents);
    }

    /**
     * If userHome folder is missing creates it and returns true, otherwise returns whether the existing
     * entity with that name is a userHome folder
     *
     * @return true if a userHome folder was created or already exists
     */
    @Override
    @Transactional
    public boolean initializeUserHomeFolderIfMissing(String userId, String username) {
        // The name lock is taken before the lookup, so the existence check and any creation both
        // happen while it is held within this transaction. An existing entity with that name that
        // is not a user-home Folder, such as a plain folder or another entity type, yields false
        // and nothing is created.
        catalogRepository.lockName(Folder.USERS_FOLDER_ENTITY_ID, username);
        Optional<Entity> existing = catalogRepository.getEntityByName(Folder.USERS_FOLDER_ENTITY_ID, username);
        if (existing.isPresent()) {
            return existing.filter(Folder.class::isInstance)
                    .map(Folder.class::cast)
                    .filter(Folder::getIsUserHomeFolder)
                    .isPresent();
        } else {
            initializeUserHomeFolder(userId, username);
            return true;
        }
    }
}
