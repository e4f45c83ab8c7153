/*
 * Requests creating SQL files, each with path and content, under one parent folder.
 */
package com.quabevel.pro.catalog.api.commands;

import java.util.List;

public record CreateSqlFilesCommand(String parentFolderId, List<SqlFile> files) {
    public record SqlFile(String relativePath, String content) {
    }
}
