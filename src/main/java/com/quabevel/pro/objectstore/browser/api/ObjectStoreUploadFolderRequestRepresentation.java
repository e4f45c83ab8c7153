/*
 * Holds a folder upload request. The files iterator is single-pass, and each entry pairs a
 * relative name with a content stream that the consumer reads once.
 */
package com.quabevel.pro.objectstore.browser.api;

import java.io.InputStream;
import java.util.Iterator;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A folder's files to store under the folder path of rootDirectory, each at its relative name.
 * The files are read as they arrive, so they must be consumed before the request ends.
 */
@Data
@AllArgsConstructor
public class ObjectStoreUploadFolderRequestRepresentation {
    private String connectionId;
    private String rootDirectory;
    private String path;
    private Iterator<FileToUpload> files;

    /**
     * One file of the folder: the name it is stored at under path, and its content.
     */
    public record FileToUpload(String name, InputStream content) {
    }
}
