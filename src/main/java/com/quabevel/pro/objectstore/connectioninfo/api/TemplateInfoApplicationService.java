/*
 * Declares template management for object-store connections: listing, creating, updating and
 * removing templates; testing a connection representation either as a plain boolean or as a
 * detailed result; and removing a user's assets.
 */
package com.quabevel.pro.objectstore.connectioninfo.api;

import com.quabevel.pro.externalfs.api.representations.ConnectionTestResultRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.api.representation.TemplateInfoRepresentation;

import java.util.Collection;

public interface TemplateInfoApplicationService {

    Collection<TemplateInfoRepresentation> getTemplates();
    TemplateInfoRepresentation createTemplate(TemplateInfoRepresentation templateInfoRepresentation);
    TemplateInfoRepresentation updateTemplate(TemplateInfoRepresentation templateInfoRepresentation);
    /**
     * Removal takes the caller's current version together with the template id and reports the
     * outcome as a boolean.
     */
    boolean removeTemplate(String templateId, Integer currentVersion);
    boolean testTemplate(ObjectStoreConnectionInfoRepresentation representation);
    ConnectionTestResultRepresentation testTemplateResult(ObjectStoreConnectionInfoRepresentation representation);
    void removeUserAssets(String userId);
}
