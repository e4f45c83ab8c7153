/*
 * Converts a folder into a project by handing both steps to ConvertToProjectOperation, inside one
 * transaction.
 */
package com.quabevel.pro.catalog.core.service.crud;

import com.quabevel.pro.catalog.api.representations.FolderRepresentation;
import com.quabevel.pro.tx.Transactional;

import jakarta.inject.Inject;

/** Makes a folder a project as ConvertToProjectOperation does, without a revision to check. */
public class MigrateFolderToProjectOperation {
    private final ConvertToProjectOperation convertToProjectOperation;

    @Inject
    public MigrateFolderToProjectOperation(ConvertToProjectOperation convertToProjectOperation) {
        this.convertToProjectOperation = convertToProjectOperation;
    }

    @Transactional
    public FolderRepresentation migrateFolderToProject(String folderId, boolean convertChildFolders) {
        // convertible is evaluated first, as the argument of convert, so anything it rejects stops
        // the conversion before convert starts.
        return convertToProjectOperation.convert(convertToProjectOperation.convertible(folderId), convertChildFolders);
    }
}
