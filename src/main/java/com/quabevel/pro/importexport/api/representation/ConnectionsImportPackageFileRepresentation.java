/*
 * Lombok bean that pairs the id an uploaded package is stored under with the name of the uploaded
 * file.
 */
package com.quabevel.pro.importexport.api.representation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An uploaded package, kept under packageFileId until it is previewed and imported.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConnectionsImportPackageFileRepresentation {
    private String packageFileId;
    private String fileName;
}
