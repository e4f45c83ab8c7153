/*
 * Persistence model of a database connection: identity, platform, driver, property maps, script,
 * colour and audit fields. Lombok @Data supplies the accessors, equality and toString. The
 * connection-properties accessors are written by hand so that they can carry @EncryptedBytes.
 */
package com.quabevel.pro.connectioninfo.core.model;

import com.quabevel.pro.common.connectioninfo.api.enums.ConnectionType;
import com.quabevel.pro.common.connectioninfo.core.util.ConnectionInfoUtil;
import com.quabevel.pro.jdbi.api.encryption.EncryptedBytes;

import java.time.Instant;
import java.util.LinkedHashMap;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A stored database connection. Its connection values, the password among them, are stored encrypted.
 */
@Data
@NoArgsConstructor
public class DatabaseConnectionInfo implements ConnectionInfoUtil.Audited {
    private String id;
    private String name;
    private String platform;
    /**
     * Defaults to CONNECTION; the template subclass switches it to TEMPLATE in its constructor.
     */
    private ConnectionType type = ConnectionType.CONNECTION;
    @Nullable
    private String driverId;
    /**
     * Both property maps start empty, so a new instance has no null maps.
     */
    private LinkedHashMap<String, Object> connectionProperties = new LinkedHashMap<>();
    private LinkedHashMap<String, Object> advancedConnectionProperties = new LinkedHashMap<>();
    @Nullable
    private String script;
    @Nullable
    private String connectionColor;
    /**
     * The audit fields are filled through the ConnectionInfoUtil helpers for created and updated
     * connections, as the import service does.
     */
    private String createdBy;
    private Instant createdAt;
    private String updatedBy;
    private Instant updatedAt;
    // Kept for templates only.
    @Nullable
    private Integer version;

    /**
     * Implements the Audited accessor; the annotation marks the map for encrypted storage, and the
     * setter below carries it too.
     */
    @Override
    @EncryptedBytes
    public LinkedHashMap<String, Object> getConnectionProperties() {
        return connectionProperties;
    }

    @Override
    @EncryptedBytes
    public void setConnectionProperties(LinkedHashMap<String, Object> connectionProperties) {
        this.connectionProperties = connectionProperties;
    }
}
