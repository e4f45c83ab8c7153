/*
 * Consumer-side view of a template: everything the template holds, plus a separate nullable map of
 * the consumer's own connection properties.
 */
package com.quabevel.pro.connectioninfo.core.model;

import com.quabevel.pro.jdbi.api.encryption.EncryptedBytes;

import java.util.LinkedHashMap;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A template connection as one of its consumers sees it: the template, with that user's own values
 * (their colour, and their sensitive values where the template does not share its own).
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class TemplateDatabaseConnectionInfo extends DatabaseConnectionTemplateInfo {
    /**
     * Has no initial value, so it stays null until it is set, unlike the parent's maps, which
     * start empty.
     */
    @Nullable
    private LinkedHashMap<String, Object> userConnectionProperties;

    @Nullable
    @EncryptedBytes
    public LinkedHashMap<String, Object> getUserConnectionProperties() {
        return userConnectionProperties;
    }

    @EncryptedBytes
    public void setUserConnectionProperties(@Nullable LinkedHashMap<String, Object> userConnectionProperties) {
        this.userConnectionProperties = userConnectionProperties;
    }
}
