/*
 * Turns a stored driver id into a loaded JDBC driver. getDriverProperties reads the driver row and
 * asks DriverCache for it, passing load to fill the entry. load gathers the jar file ids, either
 * the provided driver's downloaded files or the driver's custom files, resolves each to a file URL
 * and instantiates the driver class in a fresh class loader. The loaded driver and its class
 * loader are cached together under the driver id, and getExistingDriverById is the throwing form
 * of getDriverProperties.
 */
package com.quabevel.pro.driver.core.service;

import com.quabevel.pro.driver.core.model.CustomDriverFile;
import com.quabevel.pro.driver.core.model.DriverEntity;
import com.quabevel.pro.driver.core.model.DriverRepository;
import com.quabevel.pro.driver.core.model.ProvidedDriver;
import com.quabevel.pro.fs.api.FileService;
import com.quabevel.pro.platform.commonapi.connection.DriverProperties;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverManager;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverRegistry;
import com.quabevel.pro.validation.ValidationException;
import com.quabevel.pro.validation.Validations;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.sql.Driver;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Loads stored drivers from their jar files, each in its own class loader, and keeps them in the
 * driver cache until the driver changes.
 */
public class DriverServiceAwareDriverManager implements PlatformDriverManager {

    private final DriverRepository driverRepository;
    private final FileService fileService;
    private final PlatformDriverRegistry platformDriverRegistry;
    private final DriverCache driverCache;

    @Inject
    public DriverServiceAwareDriverManager(DriverRepository driverRepository,
                                           FileService fileService,
                                           PlatformDriverRegistry platformDriverRegistry,
                                           DriverCache driverCache) {
        this.driverRepository = driverRepository;
        this.fileService = fileService;
        this.platformDriverRegistry = platformDriverRegistry;
        this.driverCache = driverCache;
    }

    @Nullable
    @Override
    public DriverProperties getDriverProperties(String driverId) {
        // An unknown id gives null without touching the cache.
        return driverRepository.getDriverById(driverId)
                               .map(driver -> driverCache.get(driverId, () -> load(driver)))
                               .orElse(null);
    }

    @Override
    public Driver getExistingDriverById(String driverId) {
        // Turns the null of an unknown driver into a validation error carrying the shared
        // does-not-exist message.
        return Validations.checkNonNull(getDriverProperties(driverId),
            String.format(DriverApplicationServiceImpl.DRIVER_DOES_NOT_EXIST, driverId)).getDriver();
    }

    private DriverCache.LoadedDriver load(DriverEntity driver) {
        // A class name stored on the driver wins; for a provided driver it is looked up in the
        // registry only when blank.
        String className = driver.getClassName();
        final List<String> fileIds;
        // PROVIDED takes the provided driver's jars; any other mode, null included, takes the
        // driver's own custom files.
        if (driver.getFilesMode() == DriverEntity.FilesMode.PROVIDED) {
            // Fails when the driver has no provided driver id or that id no longer matches a row.
            final ProvidedDriver providedDriver = Validations.checkOptional(
                driver.getProvidedDriverId().flatMap(driverRepository::getProvidedDriverById),
                String.format("Driver [%s] has no provided driver.", driver.getName()));
            // Empty file ids mean the files were never downloaded, and a class loader over no jars
            // would not find the class.
            Validations.checkTrue(!providedDriver.getFileIds().isEmpty(),
                () -> String.format("Provided driver [%s] is not downloaded.", providedDriver.getId()));
            fileIds = providedDriver.getFileIds();
            if (className == null || className.isBlank()) {
                className = ProvidedDrivers.findInfo(platformDriverRegistry, providedDriver)
                                          .map(info -> info.getProvidedDriverClasses().getDriverClassName())
                                          .orElse(null);
            }
        } else {
            // Custom files come sorted by row id, so the jars are searched in a stable order.
            fileIds = driverRepository.getCustomFilesByDriverId(driver.getId()).stream().map(CustomDriverFile::getFileId).toList();
        }
        // A null name lands here when nothing is stored and the platform no longer offers the
        // provided driver's version.
        Validations.checkNonBlank(className, String.format("Driver [%s] has no driver class.", driver.getName()));

        // The platform class loader as parent keeps the jar's classes apart from the application's
        // own libraries.
        final URLClassLoader classLoader = new URLClassLoader("driver-" + driver.getId(),
                                                              fileIds.stream().map(this::fileUrl).toArray(URL[]::new),
                                                              ClassLoader.getPlatformClassLoader());
        try {
            // Initializing the class runs its static code inside the new loader; asSubclass throws
            // ClassCastException for a class that is not a java.sql.Driver, and the class needs a
            // no-argument constructor.
            final Driver jdbcDriver = Class.forName(className, true, classLoader)
                                           .asSubclass(Driver.class)
                                           .getDeclaredConstructor()
                                           .newInstance();
            // The loader is kept beside the driver, so it stays reachable for as long as the
            // cached entry is.
            return new DriverCache.LoadedDriver(new DriverProperties(className, jdbcDriver), classLoader);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            // The new loader is closed so its jars are not left open; a close error is attached to
            // the load error instead of replacing it.
            try {
                classLoader.close();
            } catch (IOException closeError) {
                e.addSuppressed(closeError);
            }
            // Every loading failure becomes a ValidationException naming the class and the driver,
            // with the cause's text in the message.
            throw new ValidationException(String.format("Could not load driver class [%s] of driver [%s]: %s",
                                                        className, driver.getName(), e));
        }
    }

    private URL fileUrl(String fileId) {
        // A file id that yields no path stops the load with a validation error before any class
        // loader exists, since the URLs are built first.
        final String path = Validations.checkOptional(fileService.enforceFileAndGetFilePath(fileId),
            String.format("Driver file with id [%s] does not exist.", fileId));
        try {
            // toUri makes the path absolute, so a relative stored path is resolved against the
            // working directory.
            return Path.of(path).toUri().toURL();
        } catch (MalformedURLException e) {
            // A file URI made by Path always has a file scheme, so the checked exception is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
