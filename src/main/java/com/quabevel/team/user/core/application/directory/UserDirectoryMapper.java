/*
 * Converts between the flat user directory representation and the domain UserDirectory, whose
 * configuration sits under a nested settings object. MapStruct generates the implementation and
 * registers it as an injectable component.
 */
package com.quabevel.team.user.core.application.directory;

import com.quabevel.team.user.api.UserDirectoryRepresentation;
import com.quabevel.team.user.core.domain.model.directory.UserDirectory;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(componentModel = "jakarta")
public interface UserDirectoryMapper {

    /**
     * Each flat field is placed under settings on the domain side; fields not listed here, such as
     * the id, map by matching name.
     */
    @Mappings({
        @Mapping(target = "settings.serverSettings", source = "serverSettings"),
        @Mapping(target = "settings.sync", source = "sync"),
        @Mapping(target = "settings.connectionRule", source = "connectionRule"),
        @Mapping(target = "settings.userSchema", source = "userSchema"),
        @Mapping(target = "settings.groupSchema", source = "groupSchema"),
        @Mapping(target = "settings.membershipSchema", source = "membershipSchema"),
        @Mapping(target = "settings.groupMappingEnabled", source = "groupMappingEnabled")
    })
    UserDirectory fromRepresentation(UserDirectoryRepresentation userDirectoryRepresentation);

    /**
     * Reverses the mappings above, so any new settings field needs an entry only in
     * fromRepresentation.
     */
    @InheritInverseConfiguration
    UserDirectoryRepresentation toRepresentation(UserDirectory userDirectory);
}
