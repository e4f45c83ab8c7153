/*
 * Runs the checks a driver must pass before it is stored: its name is free, and the provided
 * driver, stored files and custom driver files it points to exist. Each check reads through
 * DriverRepository or FileService and throws on the first failure. Nothing is written and no state
 * is kept, so a caller runs the checks before its own writes, in any order.
 */
package com.quabevel.pro.driver.core.service;

import com.quabevel.pro.driver.core.model.DriverEntity;
import com.quabevel.pro.driver.core.model.DriverRepository;
import com.quabevel.pro.driver.core.model.ProvidedDriver;
import com.quabevel.pro.fs.api.FileService;
import com.quabevel.pro.validation.ValidationException;
import com.quabevel.pro.validation.Validations;

import jakarta.inject.Inject;

import java.util.Collection;

/** Checks that a driver's name and the entries it refers to agree with what is stored. */
public class DriverConsistencyValidator {

    private final DriverRepository driverRepository;
    private final FileService fileService;

    @Inject
    public DriverConsistencyValidator(DriverRepository driverRepository, FileService fileService) {
        this.driverRepository = driverRepository;
        this.fileService = fileService;
    }

    public void validateNameIsUnique(DriverEntity driver) {
        validateNameIsUnique(driver.getId(), driver.getName());
    }

    /** The driver with the given id may keep its own name. */
    public void validateNameIsUnique(String id, String name) {
        // getDriverByName yields at most one driver; it only counts as a clash when its id differs
        // from id, so an update may keep its name, while a new driver whose id is null or unknown
        // clashes with any match.
        driverRepository.getDriverByName(name)
                        .filter(other -> !other.getId().equals(id))
                        .ifPresent(other -> {
                            throw new ValidationException(String.format("Driver with name [%s] already exists.", name));
                        });
    }

    public void validateProvidedDriverId(String providedDriverId, String platform) {
        final ProvidedDriver providedDriver = Validations.checkOptional(driverRepository.getProvidedDriverById(providedDriverId),
            String.format("Provided driver with id [%s] does not exist.", providedDriverId));
        // Both checks must pass, so a driver of one platform cannot point at an existing provided
        // driver of another platform.
        Validations.checkTrue(providedDriver.getPlatform().equals(platform),
            () -> String.format("Provided driver with id [%s] is not a driver of platform [%s].", providedDriverId, platform));
    }

    public void validateFileIds(Collection<String> fileIds) {
        // Stops at the first missing id; an empty collection passes.
        fileIds.forEach(fileId -> Validations.checkTrue(fileService.exists(fileId),
            () -> String.format("File with id [%s] does not exist.", fileId)));
    }

    public void validateCustomDriverFileIds(Collection<String> customDriverFileIds) {
        // The returned value is discarded; only the exception thrown for a missing id matters.
        customDriverFileIds.forEach(id -> Validations.checkOptional(driverRepository.getCustomFileById(id),
            String.format("Custom driver file with id [%s] does not exist.", id)));
    }
}
