/*
 * Manages JDBC driver definitions for admins and users: listing, creating, updating and deleting
 * drivers, uploading driver files, and passing provided-driver downloads to ProvidedDriverManager.
 * Create and update check the current user and run DriverConsistencyValidator before
 * DriverRepository persists anything. Update and delete then evict the driver from DriverCache,
 * notify every DriverRemovalFromCacheHandler when an entry was actually removed, and publish a
 * DeleteDriverFileEvent with the file ids of the dropped custom files. Every DriverRepresentation
 * returned is built by DriverRepresentationAssembler. Uploaded files are scanned with ClassGraph
 * to list the concrete java.sql.Driver classes they contain.
 */
package com.quabevel.pro.driver.core.service;

import com.quabevel.pro.driver.api.CustomDriverFileClassListRepresentation;
import com.quabevel.pro.driver.api.DownloadTaskStateRepresentation;
import com.quabevel.pro.driver.api.DriverApplicationService;
import com.quabevel.pro.driver.api.DriverCommand;
import com.quabevel.pro.driver.api.DriverFileIdAndClassesRepresentation;
import com.quabevel.pro.driver.api.DriverFileRepresentation;
import com.quabevel.pro.driver.api.DriverRepresentation;
import com.quabevel.pro.driver.api.ProvidedDriverRepresentation;
import com.quabevel.pro.driver.core.model.CustomDriverFile;
import com.quabevel.pro.driver.core.model.CustomDriverFileClasses;
import com.quabevel.pro.driver.core.model.DriverEntity;
import com.quabevel.pro.driver.core.model.DriverEntityState;
import com.quabevel.pro.driver.core.model.DriverRepository;
import com.quabevel.pro.driver.core.model.ProvidedDriver;
import com.quabevel.pro.driver.core.service.provided.ProvidedDriverManager;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.fs.api.FileDescriptionRepresentation;
import com.quabevel.pro.fs.api.FileService;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.platform.commonapi.connection.driver.DriverRemovalFromCacheHandler;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverInfo;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverRegistry;
import com.quabevel.pro.user.api.RequiresPermissions;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;
import com.quabevel.pro.validation.Validations;
import com.google.common.annotations.VisibleForTesting;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;

import jakarta.inject.Inject;

import java.io.InputStream;
import java.sql.Driver;
import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriverApplicationServiceImpl implements DriverApplicationService {

    private static final Logger log = LoggerFactory.getLogger(DriverApplicationServiceImpl.class);

    /**
     * A format template that takes the driver id, used by getByIdOrThrow; id "d1" gives "Driver
     * with id [d1] does not exist.".
     */
    @VisibleForTesting static final String DRIVER_DOES_NOT_EXIST = "Driver with id [%s] does not exist.";
    @VisibleForTesting static final String USER_IS_NOT_PRESENT    = "Current user is not present.";

    private final DriverRepository driverRepository;
    private final DriverMapper driverMapper;
    private final DriverConsistencyValidator consistencyValidator;
    private final ProvidedDriverManager providedDriverManager;
    private final DriverCache driverCache;
    private final EventPublisher events;
    private final PlatformDriverRegistry platformDriverRegistry;
    private final FileService fileService;
    private final UserClientService userService;
    private final IdGenerator idGenerator;
    /**
     * Each handler receives the driver id only after DriverCache reports that it removed an entry
     * for that driver.
     */
    private final Set<DriverRemovalFromCacheHandler> driverRemovalFromCacheHandlers;
    private final DriverRepresentationAssembler representationAssembler;

    @Inject
    public DriverApplicationServiceImpl(DriverRepository driverRepository,
                                        DriverMapper driverMapper,
                                        DriverConsistencyValidator consistencyValidator,
                                        ProvidedDriverManager providedDriverManager,
                                        DriverCache driverCache,
                                        EventPublisher events,
                                        PlatformDriverRegistry platformDriverRegistry,
                                        FileService fileService,
                                        UserClientService userService,
                                        IdGenerator idGenerator,
                                        Set<DriverRemovalFromCacheHandler> driverRemovalFromCacheHandlers,
                                        DriverRepresentationAssembler representationAssembler) {
        this.driverRepository = driverRepository;
        this.driverMapper = driverMapper;
        this.consistencyValidator = consistencyValidator;
        this.providedDriverManager = providedDriverManager;
        this.driverCache = driverCache;
        this.events = events;
        this.platformDriverRegistry = platformDriverRegistry;
        this.fileService = fileService;
        this.userService = userService;
        this.idGenerator = idGenerator;
        this.driverRemovalFromCacheHandlers = driverRemovalFromCacheHandlers;
        this.representationAssembler = representationAssembler;
    }

    @RequiresPermissions(roles = { UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER })
    @Override
    public Collection<DriverRepresentation> getAll() {
        // Each driver is assembled on its own, so the repository is queried for custom files, and
        // possibly for a provided driver, once per driver.
        return driverRepository.getAllDrivers().stream().map(this::mapToDriverRepresentation).toList();
    }

    @RequiresPermissions(roles = { UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER })
    @Override
    public Collection<DriverRepresentation> getAllByPlatform(String platform) {
        return representationAssembler.allByPlatform(platform);
    }

    @Override
    public Optional<DriverRepresentation> getById(String id) {
        // An unknown id gives an empty Optional here, whereas getByIdOrThrow throws for the same
        // case.
        return driverRepository.getDriverById(id).map(this::mapToDriverRepresentation);
    }

    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    @Override
    public DriverRepresentation createDriver(DriverCommand command) {
        // The entity is built first so that its generated id and the current user are fixed. This
        // step throws if no user is present, and the validator then checks this unsaved entity.
        final DriverEntity driver = createDriverEntityFromCommand(command);
        consistencyValidator.validateNameIsUnique(driver);
        // The provided-driver id is checked against the command's platform only when the command
        // carries one.
        command.getProvidedDriverId()
               .ifPresent(pjdId -> consistencyValidator.validateProvidedDriverId(pjdId, command.getPlatform()));
        // Only the file ids are validated here; their class lists are copied unchanged by
        // createCustomDriverFilesToAdd.
        consistencyValidator.validateFileIds(command.getFileIdsAndClasses()
                                                    .stream()
                                                    .map(DriverFileIdAndClassesRepresentation::id)
                                                    .collect(Collectors.toList()));
        consistencyValidator.validateCustomDriverFileIds(command.getCustomDriverFileIds());
        // The driver and its new CustomDriverFile entries go to the repository in one call, each
        // file already bound to driver.getId().
        driverRepository.createDriver(driver, createCustomDriverFilesToAdd(command, driver));
        return mapToDriverRepresentation(driver);
    }

    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    @Override
    public DriverRepresentation updateDriver(String id, DriverCommand command) {
        // The user is resolved before the driver lookup, so a missing user fails with
        // USER_IS_NOT_PRESENT even for an unknown driver id.
        final String currentUser = currentUserOrThrow();
        final DriverEntity driver = getByIdOrThrow(id);
        // Uses the id-and-name overload because the entity still holds its old name until update()
        // runs below.
        consistencyValidator.validateNameIsUnique(id, command.getName());
        command.getProvidedDriverId()
               .ifPresent(pjdId -> consistencyValidator.validateProvidedDriverId(pjdId, command.getPlatform()));
        consistencyValidator.validateCustomDriverFileIds(command.getCustomDriverFileIds());
        consistencyValidator.validateFileIds(command.getFileIdsAndClasses()
                                                    .stream()
                                                    .map(DriverFileIdAndClassesRepresentation::id)
                                                    .collect(Collectors.toList()));

        // This snapshot must come before update() mutates the entity and before the repository
        // changes the custom files, because captureState reads both.
        final DriverEntityState prevDriverState = captureState(driver);
        update(driver, command, currentUser);
        // The repository receives the custom file ids from the command plus the new files to add.
        // It returns the entries whose stored files are deleted through the event below.
        final Collection<CustomDriverFile> customDriverFilesToDelete =
            driverRepository.updateDriver(driver,
                                          command.getCustomDriverFileIds(),
                                          createCustomDriverFilesToAdd(command, driver));

        // Taken after persistence so that its custom file id set reflects what the repository now
        // stores.
        final DriverEntityState nextDriverState = captureState(driver);
        // Handlers run only when removeIfUpdated returns true. The snapshots leave out updatedBy
        // and updatedAt, so a change to those alone never appears in the comparison.
        if (driverCache.removeIfUpdated(id, prevDriverState, nextDriverState)) {
            driverRemovalFromCacheHandlers.forEach(handler -> handler.onDriverRemovedFromCache(id));
        }

        // Published on every successful update, even when no files were dropped and the list is
        // empty.
        events.publish(new DeleteDriverFileEvent(customDriverFilesToDelete.stream()
                                                                          .map(CustomDriverFile::getFileId)
                                                                          .toList()));

        return mapToDriverRepresentation(driver);
    }

    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    @Override
    public DriverFileRepresentation uploadDriver(final String name,
                                                 final InputStream inputStream) {
        // The content is stored under the "driver" type first; its returned id is then used to
        // locate the file on disk for the class scan.
        final FileDescriptionRepresentation r = fileService.saveFileContent("driver", name, inputStream);
        return new DriverFileRepresentation(r.getId(), r.getType(), r.getSource().name(), r.getName(), r.getPath(), getFileClasses(r.getId()));
    }

    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    @Override
    public void deleteDriver(String id) {
        // Called only for its exception, so deleting an unknown id fails with
        // DRIVER_DOES_NOT_EXIST before anything is removed.
        getByIdOrThrow(id);
        // The file ids are collected before deleteDriverById so they are already in hand when the
        // event is published.
        List<String> fileIds = driverRepository.getCustomFilesByDriverId(id)
            .stream()
            .map(CustomDriverFile::getFileId)
            .toList();
        driverRepository.deleteDriverById(id);
        events.publish(new DeleteDriverFileEvent(fileIds));
        // The handlers are told only when the cache actually held this driver.
        if (driverCache.remove(id)) {
            driverRemovalFromCacheHandlers.forEach(handler -> handler.onDriverRemovedFromCache(id));
        }
    }

    @RequiresPermissions(roles = { UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER })
    @Override
    public Map<String, Collection<ProvidedDriverRepresentation>> getAvailableProvidedDrivers() {
        // Builds a map from platform id to provided drivers and skips platforms with no available
        // provided drivers. Collectors.toMap throws if two entries share a platform id.
        return platformDriverRegistry.allSupportedDrivers().stream()
                                     .filter(d -> !d.getAvailableProvidedDrivers().isEmpty())
                                     .collect(Collectors.toMap(d -> d.getPlatform().getId(),
                                                               d -> {
                           Map<String, PlatformDriverInfo> available = d.getAvailableProvidedDrivers();
                           // Keeps only stored provided drivers whose version is a key in the
                           // platform's available map. These are sorted by that entry's orderIndex
                           // in descending order, so indexes 1, 3, 2 come out as 3, 2, 1.
                           return driverRepository.listProvidedDriversByPlatform(d.getPlatform().getId())
                                                  .stream()
                                                  .filter(pd -> available.containsKey(pd.getVersion()))
                                                  .sorted(Comparator.comparingInt((ProvidedDriver pd1) -> available.get(pd1.getVersion())
                                                                                                        .orderIndex()).reversed())
                                                  .map(pd -> driverMapper.toProvidedDto(pd, platformDriverRegistry))
                                                  .toList();
                       }));

    }

    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    @Override
    public String downloadProvidedDriverFile(String providedDriverId) {
        return providedDriverManager.download(providedDriverId);
    }

    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    @Override
    public DownloadTaskStateRepresentation getDownloadState(String providedDriverId) {
        return providedDriverManager.getDownloadState(providedDriverId);
    }

    @RequiresPermissions(roles = UserRoleRepresentation.ADMIN)
    @Override
    public void cancelDownload(String providedDriverId) {
        providedDriverManager.cancelDownload(providedDriverId);
    }

    /**
     * Creator and updater are both the current user with one shared timestamp. The files mode
     * string goes through Validations.checkEnum into DriverEntity.FilesMode.
     */
    private DriverEntity createDriverEntityFromCommand(DriverCommand command) {
        final String currentUser = currentUserOrThrow();
        Instant now = Instant.now();
        DriverEntity.FilesMode filesMode = Validations.checkEnum(command.getFilesMode(), DriverEntity.FilesMode.class);
        return new DriverEntity(idGenerator.generate(),
                                command.getPlatform(),
                                command.getName(),
                                command.getDescription(),
                                command.getClassName(),
                                filesMode,
                                command.getProvidedDriverId(),
                                currentUser,
                                now,
                                currentUser,
                                now);
    }

    /**
     * Builds the snapshot compared by DriverCache.removeIfUpdated. The custom file ids come from
     * the repository, not the entity, so the result depends on when it is taken relative to
     * updateDriver.
     */
    private DriverEntityState captureState(DriverEntity driver) {
        return new DriverEntityState(driver.getName(),
                                     driver.getDescription(),
                                     driver.getClassName(),
                                     driver.getFilesMode().name(),
                                     driver.getProvidedDriverId(),
                                     driverRepository.getCustomFilesByDriverId(driver.getId())
                                                     .stream()
                                                     .map(CustomDriverFile::getId)
                                                     .collect(Collectors.toSet()));
    }

    /**
     * Each command entry gets a freshly generated id, so submitting the same file again creates a
     * new CustomDriverFile. Null class names become an empty list, while the scan error is copied
     * as it is.
     */
    private List<CustomDriverFile> createCustomDriverFilesToAdd(DriverCommand command, DriverEntity driver) {
        return command.getFileIdsAndClasses().stream()
            .map(fc -> new CustomDriverFile(idGenerator.generate(), driver.getId(), fc.id(),
                new CustomDriverFileClasses(Optional.ofNullable(fc.classes().classNames()).orElse(List.of()),
                fc.classes().error()))
            ).collect(Collectors.toList());
    }

    private DriverRepresentation mapToDriverRepresentation(DriverEntity driver) {
        return representationAssembler.toRepresentation(driver);
    }

    private DriverEntity getByIdOrThrow(String id) {
        return Validations.checkOptional(driverRepository.getDriverById(id), String.format(DRIVER_DOES_NOT_EXIST, id));
    }

    private String currentUserOrThrow() {
        return Validations.checkOptional(userService.currentUser().map(UserRepresentation::getUniqueId), USER_IS_NOT_PRESENT);
    }

    /**
     * Overwrites each editable field from the command and sets the provided driver id to the
     * command's Optional as it is. The creation user and timestamp are left untouched.
     */
    private static void update(DriverEntity driver, DriverCommand command, String currentUser) {
        driver.setName(command.getName());
        driver.setDescription(command.getDescription());
        driver.setFilesMode(Validations.checkEnum(command.getFilesMode(), DriverEntity.FilesMode.class));
        driver.setProvidedDriverId(command.getProvidedDriverId());
        driver.setClassName(command.getClassName());
        driver.setUpdatedBy(currentUser);
        driver.setUpdatedAt(Instant.now());
    }

    /**
     * Never throws: any failure, including a missing file path from orElseThrow or a scan error,
     * is logged and returned as an empty class list with the exception message.
     */
    private CustomDriverFileClassListRepresentation getFileClasses(String fileId) {
        try {
            final String path = fileService.enforceFileAndGetFilePath(fileId).orElseThrow();
            // Scans only the single uploaded file path, with directory scanning off;
            // try-with-resources closes the ScanResult on every exit.
            try (ScanResult scanResult =
                     new ClassGraph().disableDirScanning()
                                     .overrideClasspath(path)
                                     .enableClassInfo()
                                     .scan()) {
                // Keeps non-abstract classes implementing java.sql.Driver, sorted by name; a null
                // error marks a successful scan.
                return new CustomDriverFileClassListRepresentation(scanResult
                                                                       .getClassesImplementing(Driver.class.getName())
                                                                       .stream()
                                                                       .filter(ci -> !ci.isAbstract())
                                                                       .map(ClassInfo::getName)
                                                                       .sorted()
                                                                       .toList(),
                                                                   null);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new CustomDriverFileClassListRepresentation(List.of(), e.getMessage());
        }
    }
}
