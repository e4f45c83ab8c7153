/*
 * Offers upload, export, preview and import of object store connection packages by delegating to
 * ObjectStoreImportExportService. After export, preview and import succeed, it sends a tracking
 * event named by one of the constants, with the current user's id and a null third argument.
 * Upload sends no event. Import first rejects an empty connection id set, then saves the package
 * through importAndSavePackage. It answers with the number of created and updated entries taken
 * from the returned change map.
 */
package com.quabevel.pro.objectstore.connectioninfo.core.service.importexport;

import static com.quabevel.pro.user.api.representations.UserRoleRepresentation.ADMIN;
import static com.quabevel.pro.user.api.representations.UserRoleRepresentation.USER;

import com.quabevel.pro.importexport.api.representation.ChangeType;
import com.quabevel.pro.importexport.api.representation.ConnectionsImportPackageFileRepresentation;
import com.quabevel.pro.importexport.api.representation.ExportRequestRepresentation;
import com.quabevel.pro.importexport.api.representation.ExportResponseRepresentation;
import com.quabevel.pro.importexport.api.representation.ImportRequestRepresentation;
import com.quabevel.pro.importexport.api.representation.ImportResponseRepresentation;
import com.quabevel.pro.importexport.api.representation.PreviewImportRequestRepresentation;
import com.quabevel.pro.importexport.api.representation.PreviewImportResponseRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.api.importexport.ObjectStoreImportExportApplicationService;
import com.quabevel.pro.objectstore.connectioninfo.api.importexport.representation.ObjectStorePreviewChangeRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.core.model.ObjectStoreConnectionInfo;
import com.quabevel.pro.tracking.api.TrackingService;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.RequiresPermissions;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.validation.Validations;

import io.vavr.Tuple2;

import jakarta.inject.Inject;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectStoreImportExportApplicationServiceImpl implements ObjectStoreImportExportApplicationService {
    private static final Logger log = LoggerFactory.getLogger(ObjectStoreImportExportApplicationServiceImpl.class);

    /**
     * Event names passed to trackingService.sendEvent, one per tracked operation.
     */
    public static final String OBJECT_STORES_EXPORTED_EVENT = "OBJECT_STORES_EXPORTED_EVENT";
    public static final String OBJECT_STORES_PREVIEWED_IMPORT_EVENT = "OBJECT_STORES_PREVIEWED_IMPORT_EVENT";
    public static final String OBJECT_STORES_IMPORTED_EVENT = "OBJECT_STORES_IMPORTED_EVENT";

    private final UserClientService userService;
    private final TrackingService trackingService;
    private final ObjectStoreImportExportService objectStoreImportExportService;

    @Inject
    public ObjectStoreImportExportApplicationServiceImpl(UserClientService userService,
                                                         TrackingService trackingService,
                                                         ObjectStoreImportExportService objectStoreImportExportService) {
        this.userService = userService;
        this.trackingService = trackingService;
        this.objectStoreImportExportService = objectStoreImportExportService;
    }

    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    public ConnectionsImportPackageFileRepresentation uploadImportPackage(String fileName, InputStream inputStream) {
       // Upload carries no transactional annotation and records no tracking event.
       return objectStoreImportExportService.uploadImportPackage(fileName, inputStream);
    }

    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    @Transactional
    public ExportResponseRepresentation exportPackage(ExportRequestRepresentation request) {
        // The event is sent only after export returns, so a failing export sends none.
        var response = objectStoreImportExportService.exportPackage(request);
        // existingCurrentUserId is read at event time. The null third argument is the same in all
        // three events.
        trackingService.sendEvent(OBJECT_STORES_EXPORTED_EVENT, userService.existingCurrentUserId(), null);
        return response;
    }

    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    @Transactional
    public PreviewImportResponseRepresentation<ObjectStorePreviewChangeRepresentation> previewImportPackage(PreviewImportRequestRepresentation request) {
        // Same order as export: delegate first, then send the preview event.
        var response = objectStoreImportExportService.previewImportPackage(request);
        trackingService.sendEvent(OBJECT_STORES_PREVIEWED_IMPORT_EVENT, userService.existingCurrentUserId(), null);

        return response;
    }

    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    public ImportResponseRepresentation importPackage(ImportRequestRepresentation request) {
        // a given connection set must not be empty
        if (request.getConnectionIds() != null) {
            // A null id set skips this check and goes on to the import. A non-null but empty set
            // is rejected with the given message.
            Validations.checkNonEmpty(request.getConnectionIds(), "Connections set must be non empty.");
        }

        // Changes are grouped by change type, and each entry is a pair of connection infos.
        Map<ChangeType, List<Tuple2<ObjectStoreConnectionInfo, ObjectStoreConnectionInfo>>> changes = importAndSavePackage(request);

        // prepare response part
        List<Tuple2<ObjectStoreConnectionInfo, ObjectStoreConnectionInfo>> created =
                changes.getOrDefault(ChangeType.CREATE, List.of());
        List<Tuple2<ObjectStoreConnectionInfo, ObjectStoreConnectionInfo>> updated =
                changes.getOrDefault(ChangeType.UPDATE, List.of());
        // The import event is sent only after saving returns without an exception.
        trackingService.sendEvent(OBJECT_STORES_IMPORTED_EVENT, userService.existingCurrentUserId(), null);

        return new ImportResponseRepresentation(created.size(), updated.size());
    }

    @Transactional
    Map<ChangeType, List<Tuple2<ObjectStoreConnectionInfo, ObjectStoreConnectionInfo>>> importAndSavePackage(ImportRequestRepresentation request) {
        // Wraps the save call so it runs under its own transactional annotation, separate from the
        // validation and tracking in importPackage.
        return objectStoreImportExportService.importAndSavePackage(request);
    }
}
