/*
 * Builds API representations of drivers by combining the driver row with its provided driver and
 * custom file rows, the file names from the file service and the driver class names from the
 * platform registry. toDto maps each custom file and then hands the provided driver to
 * toProvidedDto. That method finds the class name through ProvidedDrivers.findInfo, the lookup
 * DriverServiceAwareDriverManager also uses.
 */
package com.quabevel.pro.driver.core.service;

import com.quabevel.pro.driver.api.CustomDriverFileClassListRepresentation;
import com.quabevel.pro.driver.api.DriverRepresentation;
import com.quabevel.pro.driver.api.ProvidedDriverRepresentation;
import com.quabevel.pro.driver.core.model.CustomDriverFile;
import com.quabevel.pro.driver.core.model.DriverEntity;
import com.quabevel.pro.driver.core.model.ProvidedDriver;
import com.quabevel.pro.fs.api.FileService;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class DriverMapperImpl implements DriverMapper {

    @Override
    public DriverRepresentation toDto(DriverEntity driver,
                                      Optional<ProvidedDriver> providedDriver,
                                      Collection<CustomDriverFile> customFiles,
                                      FileService fileService,
                                      PlatformDriverRegistry platformDriverRegistry) {
        // Only driver may be null; customFiles and providedDriver are used without null checks.
        if ( driver == null ) {
            return null;
        }

        // Keeps the iteration order of customFiles, which is by id when they come from
        // getCustomFilesByDriverId.
        List<DriverRepresentation.CustomFile> files = new ArrayList<>( customFiles.size() );
        for ( CustomDriverFile customFile : customFiles ) {
            // An empty result from enforceFileAndGetName leaves the name null instead of failing
            // the whole mapping.
            files.add( new DriverRepresentation.CustomFile( customFile.getId(),
                customFile.getFileId(),
                fileService.enforceFileAndGetName( customFile.getFileId() ).orElse( null ),
                new CustomDriverFileClassListRepresentation( customFile.getClasses().getClassNames(), customFile.getClasses().getError() ) ) );
        }

        // filesMode is sent as its enum constant name, or null when unset; a driver without a
        // provided driver gets null in that place.
        return new DriverRepresentation( driver.getId(),
            driver.getPlatform(),
            driver.getName(),
            driver.getDescription(),
            driver.getClassName(),
            driver.getFilesMode() == null ? null : driver.getFilesMode().name(),
            providedDriver.map( pd -> toProvidedDto( pd, platformDriverRegistry ) ).orElse( null ),
            files,
            driver.getCreatedBy(),
            driver.getCreatedAt(),
            driver.getUpdatedBy(),
            driver.getUpdatedAt() );
    }

    @Override
    public ProvidedDriverRepresentation toProvidedDto(ProvidedDriver providedDriver, PlatformDriverRegistry platformDriverRegistry) {
        if ( providedDriver == null ) {
            return null;
        }

        // A version the platform no longer offers has no known driver class.
        String className = ProvidedDrivers.findInfo( platformDriverRegistry, providedDriver )
            .map( info -> info.getProvidedDriverClasses().getDriverClassName() )
            .orElse( null );

        // The last argument is true once the provided driver has any file ids, which
        // getDownloadState also reads as DOWNLOADED.
        return new ProvidedDriverRepresentation( providedDriver.getId(),
            providedDriver.getPlatform(),
            providedDriver.getVersion(),
            className,
            !providedDriver.getFileIds().isEmpty() );
    }
}
