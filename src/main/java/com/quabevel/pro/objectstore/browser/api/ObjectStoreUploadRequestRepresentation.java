/*
 * Lombok data holder naming where one uploaded file is stored; its content travels separately.
 */
package com.quabevel.pro.objectstore.browser.api;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A file to store as name in the folder path of rootDirectory.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObjectStoreUploadRequestRepresentation {
    private String connectionId;
    private String rootDirectory;
    private String path;
    private String name;
}
