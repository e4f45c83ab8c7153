/*
 * Turns template connections on and lets only users whose role is ADMIN or USER manage them. The
 * role is that of the current call's user, read through UserClientService on each check.
 */
package com.quabevel.pro.template.core;

import com.quabevel.pro.template.api.service.TemplateService;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;

import jakarta.inject.Inject;

import java.util.Set;

/**
 * The Team edition shares template connections with its users and groups. They are managed by the roles the
 * template services' permissions name; a consumer only uses the templates shared with them.
 */
public class TeamTemplateService implements TemplateService {

    /**
     * Roles allowed to manage templates; every other role is refused.
     */
    private static final Set<UserRoleRepresentation> MANAGING_ROLES =
            Set.of(UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER);

    private final UserClientService userClientService;

    @Inject
    public TeamTemplateService(final UserClientService userClientService) {
        this.userClientService = userClientService;
    }

    @Override
    public boolean areTemplateConnectionsRelevant() {
        return true;
    }

    @Override
    public void verifyTemplateConnectionsAreRelevant() {
        // always relevant in this edition
    }

    @Override
    public void verifyUserPermissionOnTemplates() {
        // Refuses in three cases: when there is no current user, when the user's role is null (map
        // then yields an empty Optional), or when the role is outside MANAGING_ROLES. For example,
        // a current user with role ADMIN passes, and a call with no user throws.
        if (!userClientService.currentUser().map(UserRepresentation::getUserRole).filter(MANAGING_ROLES::contains)
                .isPresent()) {
            throw new OperationNotAllowedException("Only administrators and users manage template connections");
        }
    }
}
