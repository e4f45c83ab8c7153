/*
 * Declares the MapStruct mapping from stored drivers and provided drivers to their API
 * representations, implemented by DriverMapperImpl. The @Context parameters are not mapped
 * themselves; they supply the values the entities lack.
 */
package com.quabevel.pro.driver.core.service;

import com.quabevel.pro.driver.api.DriverRepresentation;
import com.quabevel.pro.driver.api.ProvidedDriverRepresentation;
import com.quabevel.pro.driver.core.model.CustomDriverFile;
import com.quabevel.pro.driver.core.model.DriverEntity;
import com.quabevel.pro.driver.core.model.ProvidedDriver;
import com.quabevel.pro.fs.api.FileService;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverRegistry;

import java.util.Collection;
import java.util.Optional;

import org.mapstruct.Context;
import org.mapstruct.Mapper;

@Mapper
public interface DriverMapper {

    /** File names come from the file service, driver classes of provided drivers from the registry. */
    DriverRepresentation toDto(DriverEntity driver,
                               @Context Optional<ProvidedDriver> providedDriver,
                               @Context Collection<CustomDriverFile> customFiles,
                               @Context FileService fileService,
                               @Context PlatformDriverRegistry platformDriverRegistry);

    /**
     * Maps a provided driver on its own; toDto also calls it for the provided driver of a driver.
     */
    ProvidedDriverRepresentation toProvidedDto(ProvidedDriver providedDriver, @Context PlatformDriverRegistry platformDriverRegistry);
}
