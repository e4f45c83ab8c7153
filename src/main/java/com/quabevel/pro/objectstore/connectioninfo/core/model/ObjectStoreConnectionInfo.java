/*
 * Holds one stored connection or template with audit fields and a version, and gives services two
 * derived answers: whether a request's changes should clear the validity flag, and which consumers
 * a template gained or lost compared with an earlier copy.
 */
package com.quabevel.pro.objectstore.connectioninfo.core.model;

import com.quabevel.pro.common.connectioninfo.api.enums.ConnectionType;
import com.quabevel.pro.common.connectioninfo.core.util.ConnectionInfoUtil;
import com.quabevel.pro.jdbi.api.encryption.EncryptedBytes;
import com.quabevel.pro.template.api.representation.TemplateConsumerRepresentation;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A stored object-store connection or template. The properties, secrets included, are stored
 * encrypted; consumers are those a template is shared with.
 */
@Data
@NoArgsConstructor
public class ObjectStoreConnectionInfo implements ConnectionInfoUtil.Audited {
    private String id;
    private String name;
    private String platform;
    private ConnectionType type;
    private LinkedHashMap<String, Object> connectionProperties = new LinkedHashMap<>();
    private boolean connectionValid;
    private String createdBy;
    private Instant createdAt;
    private String updatedBy;
    private Instant updatedAt;
    private Integer version;
    /**
     * The mappers fill it only from a TemplateInfoRepresentation.
     */
    private List<TemplateConsumerRepresentation> consumers = new ArrayList<>();
    // What the request changed; not stored.
    @Nullable
    private transient Set<String> updatedProperties;

    @EncryptedBytes
    public LinkedHashMap<String, Object> getConnectionProperties() {
        return connectionProperties;
    }

    @EncryptedBytes
    public void setConnectionProperties(LinkedHashMap<String, Object> connectionProperties) {
        this.connectionProperties = connectionProperties;
    }

    /** Changed settings may no longer reach the store, so the last test no longer holds. */
    public boolean shouldResetConnectionValid() {
        // Null and empty both mean nothing changed; one changed key, such as {endpoint}, is enough
        // to return true.
        return updatedProperties != null && !updatedProperties.isEmpty();
    }

    public void connectionValidReset() {
        connectionValid = false;
    }

    /**
     * Consumers are matched by id only and this list's order is kept; with before [u1, g1] and now
     * [u1, u2] the result is [u2].
     */
    public List<TemplateConsumerRepresentation> getAddedConsumers(ObjectStoreConnectionInfo before) {
        return consumers.stream().filter(c -> before.getConsumers().stream().noneMatch(b -> b.getId().equals(c.getId()))).toList();
    }

    /**
     * Swaps the roles of the two copies, so the same example gives [g1].
     */
    public List<TemplateConsumerRepresentation> getRemovedConsumers(ObjectStoreConnectionInfo before) {
        return before.getAddedConsumers(this);
    }
}
