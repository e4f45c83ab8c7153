/*
 * Declares the steps of moving connections through packages: export writes a package, upload
 * accepts a package file, preview reports per connection what an import would change, and import
 * applies it, each as a separate request.
 */
package com.quabevel.pro.objectstore.connectioninfo.api.importexport;

import com.quabevel.pro.importexport.api.representation.ConnectionsImportPackageFileRepresentation;
import com.quabevel.pro.importexport.api.representation.ExportRequestRepresentation;
import com.quabevel.pro.importexport.api.representation.ExportResponseRepresentation;
import com.quabevel.pro.importexport.api.representation.ImportRequestRepresentation;
import com.quabevel.pro.importexport.api.representation.ImportResponseRepresentation;
import com.quabevel.pro.importexport.api.representation.PreviewImportRequestRepresentation;
import com.quabevel.pro.importexport.api.representation.PreviewImportResponseRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.api.importexport.representation.ObjectStorePreviewChangeRepresentation;

import java.io.InputStream;

/**
 * Moves object-store connections between installations as packages.
 */
public interface ObjectStoreImportExportApplicationService {

    /**
     * Takes the stream and its file name and returns a description of the stored package file.
     */
    ConnectionsImportPackageFileRepresentation uploadImportPackage(String fileName, InputStream inputStream);

    ExportResponseRepresentation exportPackage(ExportRequestRepresentation request);

    /**
     * Each reported change is one ObjectStorePreviewChangeRepresentation, naming the connection
     * and the change type.
     */
    PreviewImportResponseRepresentation<ObjectStorePreviewChangeRepresentation> previewImportPackage(PreviewImportRequestRepresentation request);

    ImportResponseRepresentation importPackage(ImportRequestRepresentation request);
}
