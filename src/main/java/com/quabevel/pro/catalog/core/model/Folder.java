/*
 * A catalog folder whose folderType marks roles such as a user's home or a project; the fixed ids
 * name the folders that the workspace builders start from.
 */
package com.quabevel.pro.catalog.core.model;

import com.quabevel.pro.catalog.api.representations.EntityType;
import com.quabevel.pro.catalog.api.representations.FolderType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Folder extends Entity {
    /** The catalog's root; every other item lies below it. */
    public static final EntityId ROOT_FOLDER_ENTITY_ID = new EntityId("bb6de4af-1aad-493e-a9ee-b3e75cf58ed7");
    /** "Users" under the root, which holds each user's home folder. */
    public static final EntityId USERS_FOLDER_ENTITY_ID = new EntityId("5a1f0c3e-8b7d-4e2a-9c61-2f4d8e7b3a90");
    /**
     * Root of the project hub; the workspace builders match nodes against its uuid text.
     */
    public static final EntityId PROJECT_HUB_FOLDER_ENTITY_ID = new EntityId("976ba238-0c8e-42ba-a969-15109ba40cdc");

    private FolderType folderType;

    public Folder(EntityId id, EntityId folderId, String name, String owner, FolderType folderType) {
        super(id, folderId, name, owner);
        this.folderType = folderType;
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.FOLDER;
    }

    /**
     * True only for USER_HOME, so a folder with no type gives false.
     */
    public boolean getIsUserHomeFolder() {
        return folderType == FolderType.USER_HOME;
    }
}
