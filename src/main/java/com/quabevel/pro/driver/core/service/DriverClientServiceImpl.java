/*
 * Serves the per-platform driver listing to other modules by delegating to
 * DriverRepresentationAssembler. This is the same path
 * DriverApplicationServiceImpl.getAllByPlatform takes, but here there is no @RequiresPermissions
 * annotation.
 */
package com.quabevel.pro.driver.core.service;

import com.quabevel.pro.driver.api.DriverClientService;
import com.quabevel.pro.driver.api.DriverRepresentation;

import jakarta.inject.Inject;

import java.util.Collection;

public class DriverClientServiceImpl implements DriverClientService {

    private final DriverRepresentationAssembler representationAssembler;

    @Inject
    public DriverClientServiceImpl(DriverRepresentationAssembler representationAssembler) {
        this.representationAssembler = representationAssembler;
    }

    @Override
    public Collection<DriverRepresentation> getAllByPlatform(String platform) {
        return representationAssembler.allByPlatform(platform);
    }
}
