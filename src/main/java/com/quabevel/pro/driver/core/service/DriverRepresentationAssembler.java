/*
 * Builds DriverRepresentation objects from stored drivers and is shared by the application and
 * client services, so both return the same shape. For each driver it loads the linked provided
 * driver, if any, and the driver's custom files from the repository. It then passes these,
 * together with the file service and platform registry, to DriverMapper.
 */
package com.quabevel.pro.driver.core.service;

import com.quabevel.pro.driver.api.DriverRepresentation;
import com.quabevel.pro.driver.core.model.CustomDriverFile;
import com.quabevel.pro.driver.core.model.DriverEntity;
import com.quabevel.pro.driver.core.model.DriverRepository;
import com.quabevel.pro.driver.core.model.ProvidedDriver;
import com.quabevel.pro.fs.api.FileService;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverRegistry;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class DriverRepresentationAssembler {

    private final DriverRepository driverRepository;
    private final DriverMapper driverMapper;
    private final FileService fileService;
    private final PlatformDriverRegistry platformDriverRegistry;

    @Inject
    public DriverRepresentationAssembler(DriverRepository driverRepository,
                                         DriverMapper driverMapper,
                                         FileService fileService,
                                         PlatformDriverRegistry platformDriverRegistry) {
        this.driverRepository = driverRepository;
        this.driverMapper = driverMapper;
        this.fileService = fileService;
        this.platformDriverRegistry = platformDriverRegistry;
    }

    /**
     * Makes one custom-file lookup per driver, plus a provided-driver lookup for each driver that
     * has an id, so cost grows with the number of drivers on the platform.
     */
    public List<DriverRepresentation> allByPlatform(String platform) {
        return driverRepository.getAllDriversByPlatform(platform).stream().map(this::toRepresentation).toList();
    }

    public DriverRepresentation toRepresentation(DriverEntity driver) {
        // Empty when the driver has no provided driver id, or when that id does not resolve in the
        // repository.
        Optional<ProvidedDriver> providedDriver = driver.getProvidedDriverId()
                                                        .flatMap(driverRepository::getProvidedDriverById);
        // Always queried, so a driver without custom files reaches the mapper with whatever empty
        // result the repository returns.
        Collection<CustomDriverFile> customFiles = driverRepository.getCustomFilesByDriverId(driver.getId());
        return driverMapper.toDto(driver, providedDriver, customFiles, fileService, platformDriverRegistry);
    }
}
