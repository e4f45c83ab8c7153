/*
 * MapStruct mapping between the API representation and the domain config, in both directions.
 */
package com.quabevel.team.email.core.config.application;

import com.quabevel.team.email.api.config.EmailServerConfigRepresentation;
import com.quabevel.team.email.core.config.domain.model.EmailServerConfig;

import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.MappingTarget;

@Mapper
public interface EmailServerConfigMapper {
    EmailServerConfig toDomain(EmailServerConfigRepresentation dto);

    @AfterMapping
    default void setAuthentication(EmailServerConfigRepresentation dto, @MappingTarget EmailServerConfig domain) {
        domain.setAuthentication(dto.authentication(), dto.username(), dto.password());
    }

    EmailServerConfigRepresentation fromDomain(EmailServerConfig domain);
}
