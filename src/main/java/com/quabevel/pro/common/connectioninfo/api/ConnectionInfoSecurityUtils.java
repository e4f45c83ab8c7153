/*
 * Restores or strips secured property values when a request is merged with a stored connection.
 * The three addBackSecureFields overloads do one job: the map version builds a new map, and the
 * other two write that map back into a representation or an audited record. Copying connection
 * strings reuses stored values except secured or sensitive ones. The filters build copies that
 * keep only allowed keys, in their order.
 */
package com.quabevel.pro.common.connectioninfo.api;

import com.quabevel.pro.common.connectioninfo.core.util.ConnectionInfoUtil;
import com.quabevel.pro.platform.commonapi.connection.SecurityParameters;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * The secured property of a platform (a password or token) never goes back to clients, so requests come without
 * it; these restore it from what is stored unless the request changed it.
 */
public final class ConnectionInfoSecurityUtils {

    private ConnectionInfoSecurityUtils() {
    }

    public static void addBackSecureFields(ConnectionInfoRepresentation connectionInfo,
                                           ConnectionInfoRepresentation existingConnectionInfo,
                                           SecurityParameters securityParameters) {
        // Uses the request's own updatedProperties to decide whether the secret was changed.
        connectionInfo.setConnectionProperties(addBackSecureFields(connectionInfo.getConnectionProperties(),
                existingConnectionInfo.getConnectionProperties(), connectionInfo.getUpdatedProperties(),
                securityParameters));
    }

    public static void addBackSecureFields(ConnectionInfoUtil.Audited newInfo, ConnectionInfoUtil.Audited existingInfo,
                                           @Nullable Set<String> updatedProperties,
                                           SecurityParameters securityParameters) {
        // For stored records, which carry no change list, so the caller passes it separately.
        newInfo.setConnectionProperties(addBackSecureFields(newInfo.getConnectionProperties(),
                existingInfo.getConnectionProperties(), updatedProperties, securityParameters));
    }

    /**
     * A copy of {@code properties} with the secured property taken from {@code existingProperties} when the
     * request neither sent nor changed it.
     */
    public static LinkedHashMap<String, Object> addBackSecureFields(@Nullable Map<String, Object> properties,
                                                                    @Nullable Map<String, Object> existingProperties,
                                                                    @Nullable Set<String> updatedProperties,
                                                                    SecurityParameters securityParameters) {
        // Always a fresh copy, so the caller's map is never altered; a null map becomes empty.
        var result = properties == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<>(properties);
        String secured = securityParameters.securedParameter();
        boolean changed = updatedProperties != null && updatedProperties.contains(secured);
        // Example with secured key "password": properties {host=h}, stored {password=p} and no
        // change list give {host=h, password=p}. If the change list holds "password", nothing is
        // added, which is how a cleared secret stays cleared. A null secured name, a stored null
        // value, or a value already present leaves the copy as it is.
        if (secured != null && !changed && !result.containsKey(secured) && existingProperties != null
                && existingProperties.get(secured) != null) {
            result.put(secured, existingProperties.get(secured));
        }
        return result;
    }

    /**
     * When connection strings are copied without sensitive data, values the request lacks come from the stored
     * connection, except the secured and sensitive ones.
     */
    public static void addBackUnsecuredOnCopyingConnectionStringFields(ConnectionInfoRepresentation connectionInfo,
                                                                       ConnectionInfoRepresentation existingConnectionInfo,
                                                                       SecurityParameters securityParameters) {
        // Throws if the request's property map is null, since the copy constructor needs a map.
        var properties = new LinkedHashMap<>(connectionInfo.getConnectionProperties());
        existingConnectionInfo.getConnectionProperties().forEach((key, value) -> {
            if (!securityParameters.isSecuredOrSensitive(key)) {
                // Request values win; unlike updateConnectionInfoProperties, no change list is
                // consulted here.
                properties.putIfAbsent(key, value);
            }
        });
        connectionInfo.setConnectionProperties(properties);
    }

    /**
     * Builds a new ordered map of the entries whose key passes; the input is left unchanged.
     */
    public static LinkedHashMap<String, Object> filterInfo(Map<String, Object> properties, Predicate<String> keep) {
        var result = new LinkedHashMap<String, Object>();
        properties.forEach((key, value) -> {
            if (keep.test(key)) {
                result.put(key, value);
            }
        });
        return result;
    }

    public static LinkedHashMap<String, Object> filterSecuredOrSensitiveInfo(Map<String, Object> properties,
                                                                             SecurityParameters securityParameters) {
        // Keeps every key that the platform's parameters do not mark as secured or sensitive.
        return filterInfo(properties, key -> !securityParameters.isSecuredOrSensitive(key));
    }
}
