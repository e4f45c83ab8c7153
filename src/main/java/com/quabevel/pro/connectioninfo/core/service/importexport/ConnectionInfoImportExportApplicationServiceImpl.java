/*
 * Provides the application entry points for uploading, exporting, previewing and importing
 * database connection packages. Each public method requires the ADMIN or USER role and delegates
 * the actual work to DatabaseImportExportService. Every method except upload sends a tracking
 * event for the current user after the delegate returns. Import also splits the saved changes by
 * change type, reports updated connections to ModifiedConnectionProcessor and answers with the
 * created and updated counts. Export and preview are annotated transactional, and import does its
 * saving through importAndSavePackage, which carries that annotation itself.
 */
package com.quabevel.pro.connectioninfo.core.service.importexport;

import com.quabevel.pro.connectioninfo.api.importexport.ConnectionInfoImportExportApplicationService;
import com.quabevel.pro.connectioninfo.api.importexport.representations.DatabasePreviewChangeRepresentation;
import com.quabevel.pro.connectioninfo.core.model.DatabaseConnectionInfo;
import com.quabevel.pro.connectioninfo.infrastructure.events.DatabaseConnectionModificationType;
import com.quabevel.pro.connectioninfo.infrastructure.events.ModifiedConnectionProcessor;
import com.quabevel.pro.importexport.api.representation.ChangeType;
import com.quabevel.pro.importexport.api.representation.ConnectionsImportPackageFileRepresentation;
import com.quabevel.pro.importexport.api.representation.ExportRequestRepresentation;
import com.quabevel.pro.importexport.api.representation.ExportResponseRepresentation;
import com.quabevel.pro.importexport.api.representation.ImportRequestRepresentation;
import com.quabevel.pro.importexport.api.representation.ImportResponseRepresentation;
import com.quabevel.pro.importexport.api.representation.PreviewImportRequestRepresentation;
import com.quabevel.pro.importexport.api.representation.PreviewImportResponseRepresentation;
import com.quabevel.pro.tracking.api.TrackingService;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.RequiresPermissions;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;
import com.quabevel.pro.validation.Validations;

import io.vavr.Tuple2;

import jakarta.inject.Inject;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionInfoImportExportApplicationServiceImpl implements ConnectionInfoImportExportApplicationService {
    private static final Logger log = LoggerFactory.getLogger(ConnectionInfoImportExportApplicationServiceImpl.class);

    /**
     * These are the event names passed to TrackingService.sendEvent, one for each tracked
     * operation; every call in this class passes null as the third argument.
     */
    public static final String CONNECTIONS_EXPORTED_EVENT = "CONNECTIONS_EXPORTED_EVENT";
    public static final String CONNECTIONS_PREVIEWED_IMPORT_EVENT = "CONNECTIONS_PREVIEWED_IMPORT_EVENT";
    public static final String CONNECTIONS_IMPORTED_EVENT = "CONNECTIONS_IMPORTED_EVENT";

    private final UserClientService userService;
    private final TrackingService trackingService;
    private final ModifiedConnectionProcessor modifiedConnectionProcessor;
    private final DatabaseImportExportService databaseImportExportService;

    @Inject
    public ConnectionInfoImportExportApplicationServiceImpl(UserClientService userService,
                                                            TrackingService trackingService,
                                                            ModifiedConnectionProcessor modifiedConnectionProcessor,
                                                            DatabaseImportExportService databaseImportExportService) {
        this.userService = userService;
        this.trackingService = trackingService;
        this.modifiedConnectionProcessor = modifiedConnectionProcessor;
        this.databaseImportExportService = databaseImportExportService;
    }

    /**
     * Passes the file name and stream straight to the delegate; it sends no tracking event and has
     * no transactional annotation.
     */
    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    public ConnectionsImportPackageFileRepresentation uploadImportPackage(
            final String fileName, final InputStream inputStream) {
        return databaseImportExportService.uploadImportPackage(fileName, inputStream);
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Transactional
    public ExportResponseRepresentation exportPackage(ExportRequestRepresentation request) {
        // The user id is read before the export runs. The tracking event is sent only after the
        // export has returned without throwing.
        String userId = userService.existingCurrentUserId();

        ExportResponseRepresentation response = databaseImportExportService.exportPackage(request);

        trackingService.sendEvent(CONNECTIONS_EXPORTED_EVENT, userId, null);

        return response;
    }
    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Transactional
    public PreviewImportResponseRepresentation<DatabasePreviewChangeRepresentation> previewImportPackage(
            PreviewImportRequestRepresentation request) {
        PreviewImportResponseRepresentation<DatabasePreviewChangeRepresentation> response
                = databaseImportExportService.previewImportPackage(request);

        // The tracking event follows the preview, so a preview that throws sends no event.
        trackingService.sendEvent(CONNECTIONS_PREVIEWED_IMPORT_EVENT, userService.existingCurrentUserId(), null);

        return response;
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    public ImportResponseRepresentation importPackage(ImportRequestRepresentation request) {
        // A null id set skips the check entirely. A non-null set goes through
        // Validations.checkNonEmpty with the non-empty message, so an empty set and a missing set
        // are treated differently.
        if (request.getConnectionIds() != null) {
            Validations.checkNonEmpty(request.getConnectionIds(), "Connections set must be non empty.");
        }

        Map<ChangeType, List<Tuple2<DatabaseConnectionInfo, DatabaseConnectionInfo>>> changes =
                importAndSavePackage(request);

        // Change types absent from the map default to empty lists, and types other than CREATE and
        // UPDATE are not counted. For example, 2 CREATE pairs and no UPDATE key give a response of
        // (2, 0).
        List<Tuple2<DatabaseConnectionInfo, DatabaseConnectionInfo>> created =
                changes.getOrDefault(ChangeType.CREATE, List.of());
        List<Tuple2<DatabaseConnectionInfo, DatabaseConnectionInfo>> updated =
                changes.getOrDefault(ChangeType.UPDATE, List.of());

        // The tracking event is sent after saving and before modification processing, so a failure
        // in that processing happens after the event has already gone out.
        trackingService.sendEvent(CONNECTIONS_IMPORTED_EVENT, userService.existingCurrentUserId(), null);

        // Only updated connections are reported. Each pair's first element takes the place where
        // UpdateConnectionOperation passes the stored entity, and the second takes the place of
        // the new one. Created connections are not passed on.
        updated.forEach(ci -> modifiedConnectionProcessor.processModifiedConnection(
                DatabaseConnectionModificationType.IMPORT_DATABASE_CONNECTION, ci._1, ci._2, Map.of()));

        return new ImportResponseRepresentation(created.size(), updated.size());
    }

    /**
     * Returns the delegate's saved changes grouped by ChangeType, with each change held as a pair
     * of connection entities.
     */
    @Transactional
    Map<ChangeType, List<Tuple2<DatabaseConnectionInfo, DatabaseConnectionInfo>>> importAndSavePackage(ImportRequestRepresentation request) {
        return databaseImportExportService.importAndSavePackage(request);
    }
}
