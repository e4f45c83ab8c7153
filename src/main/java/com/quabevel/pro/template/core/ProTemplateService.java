/*
 * Turns template connections off. The flag is false, and both checks always throw
 * OperationNotAllowedException with the same message.
 */
package com.quabevel.pro.template.core;

import com.quabevel.pro.template.api.service.TemplateService;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;

/**
 * The personal edition has one user and no groups, so there is nobody to share a template with.
 */
public class ProTemplateService implements TemplateService {

    /**
     * Shared by both checks, so a caller sees the same refusal whichever check it calls first.
     */
    private static final String NOT_AVAILABLE = "Template connections are not available in this edition";

    @Override
    public boolean areTemplateConnectionsRelevant() {
        return false;
    }

    @Override
    public void verifyTemplateConnectionsAreRelevant() {
        throw new OperationNotAllowedException(NOT_AVAILABLE);
    }

    @Override
    public void verifyUserPermissionOnTemplates() {
        throw new OperationNotAllowedException(NOT_AVAILABLE);
    }
}
