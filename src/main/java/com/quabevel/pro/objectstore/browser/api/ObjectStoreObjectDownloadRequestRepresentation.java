/*
 * Lombok data holder that addresses one object to read, together with the name its content is
 * delivered under.
 */
package com.quabevel.pro.objectstore.browser.api;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The object at path in rootDirectory of a connection; name is what the download is saved as.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObjectStoreObjectDownloadRequestRepresentation {
    private String connectionId;
    private String rootDirectory;
    private String path;
    private String name;
}
