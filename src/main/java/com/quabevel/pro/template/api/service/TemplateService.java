/*
 * Declares the switch for template connections and the checks that guard their use.
 */
package com.quabevel.pro.template.api.service;

/**
 * Whether this edition offers template connections (shared by administrators with users and groups).
 */
public interface TemplateService {

    /**
     * Gives a plain answer for callers that branch on it, whereas the verify methods throw.
     */
    boolean areTemplateConnectionsRelevant();

    /** @throws com.quabevel.pro.user.api.exceptions.OperationNotAllowedException when they are not */
    void verifyTemplateConnectionsAreRelevant();

    /** @throws com.quabevel.pro.user.api.exceptions.OperationNotAllowedException when the user may not manage templates */
    void verifyUserPermissionOnTemplates();
}
