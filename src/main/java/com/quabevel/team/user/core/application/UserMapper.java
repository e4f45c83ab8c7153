/*
 * Converts between the domain User and the API user representations. The two default methods build
 * the full objects by hand and call the role enum mappers declared below for the role field. The
 * abstract methods are implemented in UserMapperImpl.
 */
package com.quabevel.team.user.core.application;

import com.quabevel.pro.user.api.representations.UserBasicInfoRepresentation;
import com.quabevel.pro.user.api.representations.UserPersonalDataRepresentation;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;
import com.quabevel.team.user.core.domain.model.identity.User;
import com.quabevel.team.user.core.domain.model.identity.UserRole;
import com.quabevel.team.user.core.domain.model.identity.UserStatus;

import java.time.Instant;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper(componentModel = "jakarta")
public interface UserMapper {

    /**
     * Arguments that have no source on User are passed as null. A User without a status throws
     * NullPointerException at getUserStatus().name().
     */
    default UserRepresentation toRepresentation(User user) {
        return new UserRepresentation(
                user.getUniqueId(),
                new UserPersonalDataRepresentation(
                        user.getFirstName(),
                        user.getLastName(),
                        user.getEmail(),
                        user.getCompany(),
                        user.getRole(),
                        null
                ),
                user.getUsername(),
                null,
                toRepresentation(user.getUserRole()),
                user.isEnabled(),
                user.isExternal(),
                user.getUserStatus().name(),
                user.getLastLoginAt()
        );
    }

    /**
     * The unique id and status come from the caller, not the representation. The external flag is
     * always false. Both timestamps come from separate Instant.now() calls, so they may differ
     * slightly.
     */
    default User fromRepresentation(UserRepresentation userRepresentation, String uniqueId, UserStatus status) {
        UserPersonalDataRepresentation personalData = userRepresentation.getPersonalData();
        return new User(
                uniqueId,
                personalData.getFirstName(),
                personalData.getLastName(),
                userRepresentation.getUsername(),
                personalData.getEmail(),
                personalData.getCompany(),
                personalData.getRole(),
                null,
                status,
                Instant.now(),
                Instant.now(),
                toRole(userRepresentation.getUserRole()),
                userRepresentation.isEnabled(),
                false
        );
    }

    /**
     * Copies uniqueId into userId; the other fields are matched by name.
     */
    @Mapping(source = "uniqueId", target = "userId")
    UserBasicInfoRepresentation toBasicInfo(User user);

    UserRole toRole(UserRoleRepresentation role);

    UserRoleRepresentation toRepresentation(UserRole role);

}
