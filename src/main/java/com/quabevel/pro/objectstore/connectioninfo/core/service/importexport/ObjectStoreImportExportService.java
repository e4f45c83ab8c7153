/*
 * Moves a user's object-store connections out to a JSON package and back in. An upload stores the
 * file through FileService and parses it once to refuse non-packages early. Preview and import
 * both reread the stored file by id through readPackage. Import decides per packaged connection
 * between updating the user's connection of that id and creating a new one, checks name clashes,
 * writes, and returns the changes grouped by type.
 */
package com.quabevel.pro.objectstore.connectioninfo.core.service.importexport;

import com.quabevel.pro.common.connectioninfo.api.enums.ConnectionType;
import com.quabevel.pro.common.connectioninfo.core.Messages;
import com.quabevel.pro.common.connectioninfo.core.util.ConnectionInfoUtil;
import com.quabevel.pro.fs.api.FileService;
import com.quabevel.pro.importexport.api.representation.ChangeType;
import com.quabevel.pro.importexport.api.representation.ConnectionsImportPackageFileRepresentation;
import com.quabevel.pro.importexport.api.representation.ExportRequestRepresentation;
import com.quabevel.pro.importexport.api.representation.ExportResponseRepresentation;
import com.quabevel.pro.importexport.api.representation.ImportRequestRepresentation;
import com.quabevel.pro.importexport.api.representation.PreviewImportRequestRepresentation;
import com.quabevel.pro.importexport.api.representation.PreviewImportResponseRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.api.importexport.representation.ObjectStorePreviewChangeRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.core.jdbi.ObjectStoreConnectionInfoRepository;
import com.quabevel.pro.objectstore.connectioninfo.core.mapper.ObjectStoreConnectionInfoMapper;
import com.quabevel.pro.objectstore.connectioninfo.core.model.ObjectStoreConnectionInfo;
import com.quabevel.pro.objectstore.connectioninfo.core.service.ExternalFileSystemClient;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.validation.Validations;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A package is JSON: {"version": 1, "connections": [{id, name, platform, connectionProperties}]}, without the
 * secured values (such as the secret key). Importing updates the user's connections of the same id, keeping what
 * the package leaves out, and creates the others under their id.
 */
public class ObjectStoreImportExportService {

    /**
     * This is the file type under which uploaded packages are stored and looked up in FileService.
     */
    static final String PACKAGE_FILE_TYPE = "object-store-import-package";
    /**
     * Packages with any other version number are refused by readPackage.
     */
    private static final int PACKAGE_VERSION = 1;

    /**
     * Within this class, Package names this nested record, not java.lang.Package. Jackson reads
     * and writes the records by their component names, so renaming a component changes the JSON
     * keys.
     */
    record PackagedConnection(String id, String name, String platform, LinkedHashMap<String, Object> connectionProperties) {
    }

    record Package(int version, List<PackagedConnection> connections) {
    }

    private final ObjectStoreConnectionInfoRepository repository;
    private final FileService fileService;
    private final UserClientService userClientService;
    private final ObjectMapper objectMapper;
    private final ExternalFileSystemClient externalFileSystemClient;
    private final ObjectStoreConnectionInfoMapper mapper;

    @Inject
    public ObjectStoreImportExportService(ObjectStoreConnectionInfoRepository repository, FileService fileService,
                                          UserClientService userClientService, ObjectMapper objectMapper,
                                          ExternalFileSystemClient externalFileSystemClient,
                                          ObjectStoreConnectionInfoMapper mapper) {
        this.repository = repository;
        this.fileService = fileService;
        this.userClientService = userClientService;
        this.objectMapper = objectMapper;
        this.externalFileSystemClient = externalFileSystemClient;
        this.mapper = mapper;
    }

    public ConnectionsImportPackageFileRepresentation uploadImportPackage(String fileName, InputStream inputStream) {
        var file = fileService.saveFileContent(PACKAGE_FILE_TYPE, fileName, inputStream);
        // Read once now, so a file that is no package is refused at upload.
        readPackage(file.getId());
        return new ConnectionsImportPackageFileRepresentation(file.getId(), file.getName());
    }

    public ExportResponseRepresentation exportPackage(ExportRequestRepresentation request) {
        // Only the current user's own connections are exported. A null id list means all of them;
        // ids in the list that the user does not own are skipped without error.
        var connections = repository.findAllByUserId(userClientService.existingCurrentUserId()).stream()
                .filter(c -> request.getConnectionIds() == null || request.getConnectionIds().contains(c.getId()))
                .map(c -> new PackagedConnection(c.getId(), c.getName(), c.getPlatform(),
                        externalFileSystemClient.filterSecuredInfo(mapper.map(c)).getConnectionProperties()))
                .toList();
        try {
            return new ExportResponseRepresentation(new ByteArrayInputStream(
                    objectMapper.writeValueAsBytes(new Package(PACKAGE_VERSION, connections))));
        } catch (IOException e) {
            // Serialising in-memory records rarely fails, but any IOException is rethrown
            // unchecked so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    public PreviewImportResponseRepresentation<ObjectStorePreviewChangeRepresentation> previewImportPackage(
            PreviewImportRequestRepresentation request) {
        var userId = userClientService.existingCurrentUserId();
        // The preview ignores any id selection and lists every packaged connection. Each one is
        // marked UPDATE when the current user already owns a connection of that id, and CREATE
        // otherwise.
        return new PreviewImportResponseRepresentation<>(readPackage(request.getPackageFileId()).connections().stream()
                .map(c -> new ObjectStorePreviewChangeRepresentation(c.id(), c.name(), c.platform(),
                        repository.findConnection(c.id(), userId).isPresent() ? ChangeType.UPDATE : ChangeType.CREATE))
                .toList());
    }

    /**
     * Each change pairs the stored connection before the import (null when created) with the
     * connection imported.
     */
    public Map<ChangeType, List<Tuple2<ObjectStoreConnectionInfo, ObjectStoreConnectionInfo>>> importAndSavePackage(
            ImportRequestRepresentation request) {
        var userId = userClientService.existingCurrentUserId();
        Map<ChangeType, List<Tuple2<ObjectStoreConnectionInfo, ObjectStoreConnectionInfo>>> changes = new LinkedHashMap<>();
        for (PackagedConnection packaged : readPackage(request.getPackageFileId()).connections()) {
            // A null id list imports every packaged connection; otherwise unlisted ids are
            // skipped.
            if (request.getConnectionIds() != null && !request.getConnectionIds().contains(packaged.id())) {
                continue;
            }
            Optional<ObjectStoreConnectionInfo> existing = repository.findConnection(packaged.id(), userId);
            // The imported connection is always built fresh from the package, with type
            // CONNECTION, whether it updates or creates.
            var imported = new ObjectStoreConnectionInfo();
            imported.setId(packaged.id());
            imported.setName(packaged.name());
            imported.setPlatform(packaged.platform());
            imported.setType(ConnectionType.CONNECTION);
            imported.setConnectionProperties(packaged.connectionProperties());
            if (existing.isPresent()) {
                // An update keeps the stored creator and creation time and records the importing
                // user as the updater.
                ConnectionInfoUtil.setAuditInfoForUpdatedConnection(imported, userId, existing.get().getCreatedBy(),
                        existing.get().getCreatedAt());
                // The merge with the stored connection runs before the name check and the write,
                // so the saved row has the merged properties. The updated-properties list is null
                // here.
                ConnectionInfoUtil.updateConnectionInfoProperties(existing.get(), imported, null);
            } else {
                ConnectionInfoUtil.setAuditInfoForCreatedConnection(imported, userId);
            }
            // The check excludes the connection's own id, so keeping its name is fine, but another
            // connection of the user with that name stops the import. The exception ends the loop,
            // so later packaged connections are not processed.
            Validations.checkFalse(repository.connectionExistsWithName(imported.getId(), imported.getName(), userId),
                    Messages.connectionAlreadyExists(imported.getName()));
            if (existing.isPresent()) {
                repository.updateConnection(imported);
            } else {
                repository.addConnection(imported);
            }
            // Changes are grouped by type, with keys in first-seen order. A type with no changes
            // has no key at all, so callers must allow for a missing entry.
            changes.computeIfAbsent(existing.isPresent() ? ChangeType.UPDATE : ChangeType.CREATE, type -> new ArrayList<>())
                    .add(Tuple.of(existing.orElse(null), imported));
        }
        return changes;
    }

    private Package readPackage(String packageFileId) {
        // An id that FileService cannot resolve to a path is reported with that id.
        var path = fileService.enforceFileAndGetFilePath(packageFileId)
                .orElseThrow(() -> new IllegalArgumentException("Import package '%s' is not found".formatted(packageFileId)));
        try {
            var connections = objectMapper.readValue(Files.readAllBytes(Path.of(path)), Package.class);
            // Both the version and the list are checked, because JSON without a "connections"
            // field parses to a null list.
            Validations.checkTrue(connections.version() == PACKAGE_VERSION && connections.connections() != null,
                    () -> "The file is not an object store connections package");
            return connections;
        } catch (IOException e) {
            // Read and parse errors become IllegalArgumentException, so upload, preview and import
            // reject a non-package file the same way.
            throw new IllegalArgumentException("The file is not an object store connections package: " + e.getMessage(), e);
        }
    }
}
