/*
 * Contract for moving connections through package files. An upload returns a file representation;
 * preview and import requests then refer to that stored package. Export builds a package from
 * connections that are already stored.
 */
package com.quabevel.pro.connectioninfo.api.importexport;

import com.quabevel.pro.connectioninfo.api.importexport.representations.DatabasePreviewChangeRepresentation;
import com.quabevel.pro.importexport.api.representation.ConnectionsImportPackageFileRepresentation;
import com.quabevel.pro.importexport.api.representation.ExportRequestRepresentation;
import com.quabevel.pro.importexport.api.representation.ExportResponseRepresentation;
import com.quabevel.pro.importexport.api.representation.ImportRequestRepresentation;
import com.quabevel.pro.importexport.api.representation.ImportResponseRepresentation;
import com.quabevel.pro.importexport.api.representation.PreviewImportRequestRepresentation;
import com.quabevel.pro.importexport.api.representation.PreviewImportResponseRepresentation;

import java.io.InputStream;

/**
 * Moves database connections between installations as packages.
 */
public interface ConnectionInfoImportExportApplicationService {

    /**
     * Stores the stream under the given file name and returns a representation of the stored file.
     */
    ConnectionsImportPackageFileRepresentation uploadImportPackage(String fileName, InputStream inputStream);

    ExportResponseRepresentation exportPackage(ExportRequestRepresentation request);

    /**
     * Reports, for each packaged connection, the change that importing would make.
     */
    PreviewImportResponseRepresentation<DatabasePreviewChangeRepresentation> previewImportPackage(
            PreviewImportRequestRepresentation request);

    /**
     * Applies the package that the request refers to.
     */
    ImportResponseRepresentation importPackage(ImportRequestRepresentation request);
}
