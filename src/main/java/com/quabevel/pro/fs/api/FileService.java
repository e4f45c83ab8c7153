/*
 * Contract for keeping uploaded content under generated ids, and for finding, checking and
 * deleting it by id. getFileIdsOfTypeCreatedBefore lets the garbage collectors list old files of
 * one type.
 */
package com.quabevel.pro.fs.api;

import java.io.InputStream;
import java.time.Instant;
import java.util.Collection;
import java.util.Optional;

/**
 * Keeps uploaded files (drivers, trust stores, import packages) for later use, each under an id.
 */
public interface FileService {

    /**
     * Returns the new file's description, whose id is what the other methods take.
     */
    FileDescriptionRepresentation saveFileContent(String type, String name, InputStream content);

    /** The file's name, when a file has the id. */
    Optional<String> enforceFileAndGetName(String id);

    /** The path of the file's content on this machine, when a file has the id. */
    Optional<String> enforceFileAndGetFilePath(String id);

    boolean exists(String id);

    void deleteFile(String id);

    Collection<String> getFileIdsOfTypeCreatedBefore(String type, Instant instant);
}
