/*
 * Holds one user's own data for one template connection, keyed by connectionId and userId, with
 * optional timestamps.
 */
package com.quabevel.pro.template.api.model;

import com.quabevel.pro.jdbi.api.encryption.EncryptedBytes;

import java.time.Instant;
import java.util.LinkedHashMap;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What one user keeps of their own for a template connection: its colour, and the sensitive values
 * (such as user and password) when the template does not share them. Stored encrypted.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TemplateUserData {
    private String connectionId;
    private String userId;
    /**
     * Starts as an empty map rather than null, so a new instance holds no properties, and
     * insertion order is kept.
     */
    private LinkedHashMap<String, Object> connectionProperties = new LinkedHashMap<>();
    @Nullable
    private Instant createdAt;
    @Nullable
    private Instant updatedAt;

    /**
     * The EncryptedBytes marker sits on both accessors, not on the field, so whatever reads it
     * finds it on the property's getter and setter.
     */
    @EncryptedBytes
    public LinkedHashMap<String, Object> getConnectionProperties() {
        return connectionProperties;
    }

    @EncryptedBytes
    public void setConnectionProperties(LinkedHashMap<String, Object> connectionProperties) {
        this.connectionProperties = connectionProperties;
    }
}
