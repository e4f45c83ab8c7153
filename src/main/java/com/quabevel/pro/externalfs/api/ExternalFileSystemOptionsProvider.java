/*
 * Lets metadata lookups swap in a template's stored options for the given ones.
 */
package com.quabevel.pro.externalfs.api;

/**
 * Resolves the options of a connection template, so metadata can be read with the template's
 * stored settings.
 */
public interface ExternalFileSystemOptionsProvider {

    /**
     * Receives the current options alongside the template id.
     */
    ExternalFSOptionsRepresentation provide(String templateId, ExternalFSOptionsRepresentation options);
}
