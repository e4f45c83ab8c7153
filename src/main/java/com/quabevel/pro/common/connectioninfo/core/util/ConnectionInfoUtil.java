/*
 * Static steps that prepare a connection before it is saved: fix its type, clean its property
 * values, stamp the audit fields, and merge stored properties into an update. Audited lets the
 * same audit and merge steps work on any stored record type that exposes properties and audit
 * fields.
 */
package com.quabevel.pro.common.connectioninfo.core.util;

import com.quabevel.pro.common.connectioninfo.api.ConnectionInfoRepresentation;
import com.quabevel.pro.common.connectioninfo.api.enums.ConnectionType;
import com.quabevel.pro.common.utils.InstantUtil;
import com.quabevel.pro.common.utils.ValueUtils;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

public final class ConnectionInfoUtil {

    private ConnectionInfoUtil() {
    }

    /**
     * A stored connection or template: its properties and who created and last changed it.
     */
    public interface Audited {
        LinkedHashMap<String, Object> getConnectionProperties();

        void setConnectionProperties(LinkedHashMap<String, Object> connectionProperties);

        String getCreatedBy();

        void setCreatedBy(String createdBy);

        Instant getCreatedAt();

        void setCreatedAt(Instant createdAt);

        void setUpdatedBy(String updatedBy);

        void setUpdatedAt(Instant updatedAt);
    }

    public static void enforceConnectionType(ConnectionInfoRepresentation connectionInfo, ConnectionType type) {
        // Overwrites whatever type the client sent, so the caller decides whether a connection or
        // a template is saved.
        connectionInfo.setType(type);
    }

    /**
     * Property values as users typed them are trimmed; properties left without a value are dropped.
     */
    public static void normalizeConnectionProperties(ConnectionInfoRepresentation connectionInfo) {
        var normalized = new LinkedHashMap<String, Object>();
        // A null property map ends up as an empty one, never null.
        if (connectionInfo.getConnectionProperties() != null) {
            connectionInfo.getConnectionProperties().forEach((key, value) -> {
                Object normalizedValue = ValueUtils.normalizeValue(value);
                // A value the normaliser turns into null is dropped along with its key; the
                // remaining keys keep their order.
                if (normalizedValue != null) {
                    normalized.put(key, normalizedValue);
                }
            });
        }
        connectionInfo.setConnectionProperties(normalized);
    }

    public static void setAuditInfoForCreatedConnection(Audited info, String userId) {
        // One timestamp serves both fields, so a new record's created and updated times are
        // exactly equal.
        Instant now = InstantUtil.now();
        info.setCreatedBy(userId);
        info.setCreatedAt(now);
        info.setUpdatedBy(userId);
        info.setUpdatedAt(now);
    }

    /**
     * The creator and creation time of the stored connection carry over to its new version.
     */
    public static void setAuditInfoForUpdatedConnection(Audited info, String userId, String createdBy,
                                                        Instant createdAt) {
        info.setCreatedBy(createdBy);
        info.setCreatedAt(createdAt);
        info.setUpdatedBy(userId);
        // Only the update time is read fresh; the creation fields come from the caller.
        info.setUpdatedAt(InstantUtil.now());
    }

    /**
     * Properties the request did not send and did not mark as changed (such as secrets, which clients never get)
     * keep their stored values.
     */
    public static void updateConnectionInfoProperties(@Nullable Audited existingInfo, Audited newInfo,
                                                      @Nullable Set<String> updatedProperties) {
        // Without a stored record, the update is left exactly as sent, not even copied.
        if (existingInfo == null || existingInfo.getConnectionProperties() == null) {
            return;
        }
        var properties = new LinkedHashMap<>(Objects.requireNonNullElseGet(newInfo.getConnectionProperties(),
                LinkedHashMap::new));
        existingInfo.getConnectionProperties().forEach((key, value) -> {
            // Example: stored {host=h, token=t}, sent {host=h2} and no change list give {host=h2,
            // token=t}. With "token" in the change list, the token stays absent, so a removal
            // survives. Sent keys come first, and stored extras follow in their stored order.
            if (updatedProperties == null || !updatedProperties.contains(key)) {
                properties.putIfAbsent(key, value);
            }
        });
        newInfo.setConnectionProperties(properties);
    }
}
