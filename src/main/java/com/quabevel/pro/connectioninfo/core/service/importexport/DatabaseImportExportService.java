/*
 * Imports and exports the current user's connections as package files. An upload is stored through
 * the file service and parsed once. Preview and import later read the stored file again by id
 * through readPackage, so every step runs the same checks. Export selects the user's connections
 * by the requested ids and strips secured properties per platform. Import turns each packaged
 * connection into a model and uses existing both to choose create or update and to refuse ids
 * owned by other users. For updates it restores secured values, then saves each connection and
 * returns the changes by type.
 */
package com.quabevel.pro.connectioninfo.core.service.importexport;

import com.quabevel.pro.common.connectioninfo.api.ConnectionInfoSecurityUtils;
import com.quabevel.pro.common.connectioninfo.core.Messages;
import com.quabevel.pro.common.connectioninfo.core.util.ConnectionInfoUtil;
import com.quabevel.pro.connectioninfo.api.importexport.representations.DatabasePreviewChangeRepresentation;
import com.quabevel.pro.connectioninfo.core.model.ConnectionInfoRepository;
import com.quabevel.pro.connectioninfo.core.model.DatabaseConnectionInfo;
import com.quabevel.pro.fs.api.FileService;
import com.quabevel.pro.importexport.api.representation.ChangeType;
import com.quabevel.pro.importexport.api.representation.ConnectionsImportPackageFileRepresentation;
import com.quabevel.pro.importexport.api.representation.ExportRequestRepresentation;
import com.quabevel.pro.importexport.api.representation.ExportResponseRepresentation;
import com.quabevel.pro.importexport.api.representation.ImportRequestRepresentation;
import com.quabevel.pro.importexport.api.representation.PreviewImportRequestRepresentation;
import com.quabevel.pro.importexport.api.representation.PreviewImportResponseRepresentation;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.platform.commonapi.connection.SecurityParameters;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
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
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * A package is JSON: {"version": 1, "connections": [{id, name, platform, driverId, connectionProperties,
 * advancedConnectionProperties, script, connectionColor}]}. The secured value of a platform (its
 * password) is not exported; importing updates the user's connections of the same id, keeping their
 * password unless the package has one, and creates the others under their id.
 */
public class DatabaseImportExportService {

    /**
     * File type under which uploaded packages are saved through the file service.
     */
    static final String PACKAGE_FILE_TYPE = "connection-import-package";
    /**
     * The only package version that readPackage accepts, and the version that export always
     * writes.
     */
    private static final int PACKAGE_VERSION = 1;

    /**
     * JSON shape of one exported connection; the record component names become the field names in
     * the package.
     */
    record PackagedConnection(String id, String name, String platform, @Nullable String driverId,
                              LinkedHashMap<String, Object> connectionProperties,
                              @Nullable LinkedHashMap<String, Object> advancedConnectionProperties,
                              @Nullable String script, @Nullable String connectionColor) {
    }

    /**
     * Top-level package: a version number and the connection list, both checked in readPackage.
     */
    record Package(int version, List<PackagedConnection> connections) {
    }

    private final ConnectionInfoRepository repository;
    private final PlatformRegistry platformRegistry;
    private final FileService fileService;
    private final UserClientService userClientService;
    private final ObjectMapper objectMapper;

    @Inject
    public DatabaseImportExportService(ConnectionInfoRepository repository, PlatformRegistry platformRegistry,
                                       FileService fileService, UserClientService userClientService,
                                       ObjectMapper objectMapper) {
        this.repository = repository;
        this.platformRegistry = platformRegistry;
        this.fileService = fileService;
        this.userClientService = userClientService;
        this.objectMapper = objectMapper;
    }

    public ConnectionsImportPackageFileRepresentation uploadImportPackage(String fileName, InputStream inputStream) {
        // Saving comes first because readPackage reads the package back by the stored file's id.
        var file = fileService.saveFileContent(PACKAGE_FILE_TYPE, fileName, inputStream);
        // Read once now, so a file that is no package is refused at upload.
        readPackage(file.getId());
        return new ConnectionsImportPackageFileRepresentation(file.getId(), file.getName());
    }

    public ExportResponseRepresentation exportPackage(ExportRequestRepresentation request) {
        // A null id list exports all of the user's connections, and an empty list exports none.
        // The filter predicate admits only keys that the platform's security parameters do not
        // mark as secured, which keeps the password out of the package.
        var connections = repository.connections(userClientService.existingCurrentUserId()).stream()
                .filter(c -> request.getConnectionIds() == null || request.getConnectionIds().contains(c.getId()))
                .map(c -> new PackagedConnection(c.getId(), c.getName(), c.getPlatform(), c.getDriverId(),
                        ConnectionInfoSecurityUtils.filterInfo(c.getConnectionProperties(),
                                key -> !securityParameters(c.getPlatform()).isSecured(key)),
                        c.getAdvancedConnectionProperties(), c.getScript(), c.getConnectionColor()))
                .toList();
        // Serialises the whole package into memory and returns it as a byte stream; Jackson's
        // IOException is rethrown unchecked.
        try {
            return new ExportResponseRepresentation(new ByteArrayInputStream(
                    objectMapper.writeValueAsBytes(new Package(PACKAGE_VERSION, connections))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public PreviewImportResponseRepresentation<DatabasePreviewChangeRepresentation> previewImportPackage(
            PreviewImportRequestRepresentation request) {
        var userId = userClientService.existingCurrentUserId();
        // A row is UPDATE when the user already has a connection with that id, and CREATE
        // otherwise. If any id belongs to another user, existing throws and the whole preview
        // fails.
        return new PreviewImportResponseRepresentation<>(readPackage(request.getPackageFileId()).connections().stream()
                .map(c -> new DatabasePreviewChangeRepresentation(c.id(), c.name(), c.platform(),
                        existing(c.id(), userId).isPresent() ? ChangeType.UPDATE : ChangeType.CREATE))
                .toList());
    }

    /**
     * Each change pairs the stored connection before the import (null when created) with the
     * connection imported.
     */
    public Map<ChangeType, List<Tuple2<DatabaseConnectionInfo, DatabaseConnectionInfo>>> importAndSavePackage(
            ImportRequestRepresentation request) {
        var userId = userClientService.existingCurrentUserId();
        // The LinkedHashMap keeps change types in the order they are first met; if the first
        // selected connection is new, CREATE is listed before UPDATE.
        Map<ChangeType, List<Tuple2<DatabaseConnectionInfo, DatabaseConnectionInfo>>> changes = new LinkedHashMap<>();
        for (PackagedConnection packaged : readPackage(request.getPackageFileId()).connections()) {
            // Same id-list rule as export: a null list imports every packaged connection, and an
            // id not in the list is skipped.
            if (request.getConnectionIds() != null && !request.getConnectionIds().contains(packaged.id())) {
                continue;
            }
            // Looked up first because it throws for another user's id before anything is built or
            // saved, and its result decides between create and update.
            Optional<DatabaseConnectionInfo> existing = existing(packaged.id(), userId);
            var imported = new DatabaseConnectionInfo();
            imported.setId(packaged.id());
            // A blank name is refused with the given message before anything for this connection
            // is stored.
            imported.setName(Validations.checkNonBlank(packaged.name(), "Connection Name must not be empty"));
            // The stored platform id comes from the registered platform that getExistingById
            // returns, not straight from the package.
            imported.setPlatform(platformRegistry.getExistingById(packaged.platform()).getPlatform().getId());
            imported.setDriverId(packaged.driverId());
            // A package entry without connectionProperties gets an empty map instead of null; the
            // advanced properties below are treated the same way.
            imported.setConnectionProperties(Objects.requireNonNullElseGet(packaged.connectionProperties(), LinkedHashMap::new));
            imported.setAdvancedConnectionProperties(
                    Objects.requireNonNullElseGet(packaged.advancedConnectionProperties(), LinkedHashMap::new));
            imported.setScript(packaged.script());
            imported.setConnectionColor(packaged.connectionColor());
            // For an update, the creator and creation time are carried over from the stored
            // connection, and the importing user becomes the updater. Secured fields are then
            // taken back from the stored connection by addBackSecureFields, with null as the third
            // argument.
            if (existing.isPresent()) {
                ConnectionInfoUtil.setAuditInfoForUpdatedConnection(imported, userId, existing.get().getCreatedBy(),
                        existing.get().getCreatedAt());
                ConnectionInfoSecurityUtils.addBackSecureFields(imported, existing.get(), null,
                        securityParameters(imported.getPlatform()));
            } else {
                // A new connection is audited as created by the importing user.
                ConnectionInfoUtil.setAuditInfoForCreatedConnection(imported, userId);
            }
            // Passing the connection's own id lets an update keep its current name, while a clash
            // with another of the user's connections stops the import at this point.
            Validations.checkFalse(repository.connectionExistsWithName(imported.getId(), imported.getName(), userId),
                    Messages.connectionAlreadyExists(imported.getName()));
            if (existing.isPresent()) {
                repository.modifyConnection(imported);
            } else {
                repository.addConnection(imported);
            }
            // Each entry pairs the stored connection (null for CREATE) with the one just saved.
            // For example, importing a new id a and an existing id b gives {CREATE=[(null, a)],
            // UPDATE=[(old b, new b)]}.
            changes.computeIfAbsent(existing.isPresent() ? ChangeType.UPDATE : ChangeType.CREATE, type -> new ArrayList<>())
                    .add(Tuple.of(existing.orElse(null), imported));
        }
        return changes;
    }

    /** The user's connection of the id; another user's connection of the id may not be overwritten. */
    private Optional<DatabaseConnectionInfo> existing(String id, String userId) {
        // The lookup is by id alone, with no owner, which is why ownership is checked right after
        // it.
        Optional<DatabaseConnectionInfo> existing = repository.getConnectionById(id);
        // Objects.equals also handles a null creator, which does not match the user and is
        // therefore refused.
        if (existing.isPresent() && !Objects.equals(existing.get().getCreatedBy(), userId)) {
            throw new OperationNotAllowedException("Operation is not allowed");
        }
        return existing;
    }

    private SecurityParameters securityParameters(String platform) {
        return platformRegistry.getExistingById(platform).getSecurityParameters();
    }

    private Package readPackage(String packageFileId) {
        // enforceFileAndGetFilePath returns an Optional path; an unknown id becomes an
        // IllegalArgumentException that names the id.
        var path = fileService.enforceFileAndGetFilePath(packageFileId)
                .orElseThrow(() -> new IllegalArgumentException("Import package '%s' is not found".formatted(packageFileId)));
        try {
            // The whole file is read into memory and parsed as a Package.
            var connectionsPackage = objectMapper.readValue(Files.readAllBytes(Path.of(path)), Package.class);
            // A version other than PACKAGE_VERSION, or a missing connections list, is refused; an
            // empty list passes and imports nothing.
            Validations.checkTrue(connectionsPackage.version() == PACKAGE_VERSION && connectionsPackage.connections() != null,
                    () -> "The file is not a connections package");
            return connectionsPackage;
        } catch (IOException e) {
            // Read and parse errors become an IllegalArgumentException that carries the parser's
            // message.
            throw new IllegalArgumentException("The file is not a connections package: " + e.getMessage(), e);
        }
    }
}
