/*
 * Fills in form options from a stored object-store template before an external file system is
 * built from them.
 */
package com.quabevel.pro.objectstore.connectioninfo.core.service;

import com.quabevel.pro.externalfs.api.ExternalFSOptionsRepresentation;
import com.quabevel.pro.externalfs.api.ExternalFileSystemOptionsProvider;
import com.quabevel.pro.objectstore.connectioninfo.core.jdbi.ObjectStoreConnectionInfoRepository;

import jakarta.inject.Inject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Completes a form's options with the settings stored on the template of the id; values the form
 * gives win. Ids that name no template leave the options as they are.
 */
public class TemplateOptionsProvider implements ExternalFileSystemOptionsProvider {

    private final ObjectStoreConnectionInfoRepository repository;

    @Inject
    public TemplateOptionsProvider(ObjectStoreConnectionInfoRepository repository) {
        this.repository = repository;
    }

    @Override
    public ExternalFSOptionsRepresentation provide(String templateId, ExternalFSOptionsRepresentation options) {
        // For an id that names no template, the same options object is returned unchanged.
        return repository.findTemplate(templateId).map(template -> {
            // The LinkedHashMap puts the template's keys first, then keys that only the form has.
            // Example: template {region: a, bucket: b} with form {bucket: c} gives {region: a,
            // bucket: c}.
            Map<String, String> properties = new LinkedHashMap<>();
            // Template values are arbitrary objects and are turned into strings with
            // String.valueOf. Null values stay null.
            template.getConnectionProperties().forEach((key, value) -> properties.put(key, value == null ? null : String.valueOf(value)));
            options.getProperties().forEach((key, value) -> {
                // A null form value does not override anything. Example: form bucket null keeps
                // the template's bucket "b".
                if (value != null) {
                    properties.put(key, value);
                }
            });
            // The options type always comes from the form, never from the template.
            return new ExternalFSOptionsRepresentation(options.type, properties);
        }).orElse(options);
    }
}
