/*
 * Implements the abstract mapping methods of UserMapper. It copies the basic user fields and
 * converts between the domain and API role enums constant by constant. Each method returns null
 * for null input. The role conversions throw IllegalArgumentException for any constant they don't
 * list. It is registered as a named singleton for injection.
 */
package com.quabevel.team.user.core.application;

import com.quabevel.pro.user.api.representations.UserBasicInfoRepresentation;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;
import com.quabevel.team.user.core.domain.model.identity.User;
import com.quabevel.team.user.core.domain.model.identity.UserRole;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

@Singleton
@Named
public class UserMapperImpl implements UserMapper {

    @Override
    public UserBasicInfoRepresentation toBasicInfo(User user) {
        if (user == null) {
            return null;
        }

        UserBasicInfoRepresentation userBasicInfoRepresentation = new UserBasicInfoRepresentation();

        // uniqueId goes to userId, as the interface's mapping declares; the remaining fields are
        // copied as they are.
        userBasicInfoRepresentation.setUserId(user.getUniqueId());
        userBasicInfoRepresentation.setUsername(user.getUsername());
        userBasicInfoRepresentation.setFirstName(user.getFirstName());
        userBasicInfoRepresentation.setLastName(user.getLastName());
        userBasicInfoRepresentation.setEmail(user.getEmail());

        return userBasicInfoRepresentation;
    }

    @Override
    public UserRole toRole(UserRoleRepresentation role) {
        if (role == null) {
            return null;
        }

        UserRole userRole;
        // Constants are matched by explicit case, not by name or ordinal, so a new constant in
        // either enum needs a case here, or the default throws.
        switch (role) {
            case ADMIN:
                userRole = UserRole.ADMIN;
                break;
            case USER:
                userRole = UserRole.USER;
                break;
            case CONSUMER:
                userRole = UserRole.CONSUMER;
                break;
            // Reached only by a constant missing from the cases above.
            default:
                throw new IllegalArgumentException("Unexpected enum constant: " + role);
        }

        return userRole;
    }

    @Override
    public UserRoleRepresentation toRepresentation(UserRole role) {
        if (role == null) {
            return null;
        }

        UserRoleRepresentation userRoleRepresentation;
        // Mirrors toRole case for case, so converting ADMIN, USER or CONSUMER one way and back
        // gives the same constant.
        switch (role) {
            case ADMIN:
                userRoleRepresentation = UserRoleRepresentation.ADMIN;
                break;
            case USER:
                userRoleRepresentation = UserRoleRepresentation.USER;
                break;
            case CONSUMER:
                userRoleRepresentation = UserRoleRepresentation.CONSUMER;
                break;
            default:
                throw new IllegalArgumentException("Unexpected enum constant: " + role);
        }

        return userRoleRepresentation;
    }
}
