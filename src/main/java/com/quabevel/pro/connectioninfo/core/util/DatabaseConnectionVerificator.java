/*
 * Rejects a consumer's edit of a template connection when a connection property the user may not
 * set differs from the template's value. Both public checks share one loop over the connection
 * properties. The stricter check passes a predicate that marks no key as sensitive, so any
 * difference at all is refused.
 */
package com.quabevel.pro.connectioninfo.core.util;

import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.connectioninfo.core.model.TemplateDatabaseConnectionInfo;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A consumer of a template connection may change only what is kept per user; the template's own
 * connection values stay as its administrators set them.
 */
public final class DatabaseConnectionVerificator {

    private DatabaseConnectionVerificator() {
    }

    /** The template shares all its values: only the colour, which is no connection value, may differ. */
    public static void verifyOnlyAllowedParameterIsModified(DatabaseConnectionInfoRepresentation connectionInfo,
                                                            TemplateDatabaseConnectionInfo templateConnection) {
        verifyOnlySensitiveParametersAreModified(connectionInfo, templateConnection, key -> false);
    }

    public static void verifyOnlySensitiveParametersAreModified(DatabaseConnectionInfoRepresentation connectionInfo,
                                                                TemplateDatabaseConnectionInfo templateConnection,
                                                                Predicate<String> isSensitive) {
        // A null map on either side counts as empty, so it compares like a map with no entries.
        Map<String, Object> requested = Objects.requireNonNullElse(connectionInfo.getConnectionProperties(), Map.of());
        Map<String, Object> stored = Objects.requireNonNullElse(templateConnection.getConnectionProperties(), Map.of());
        // The union of both key sets catches keys the request adds, changes or leaves out. A key
        // holding null on one side equals its absence on the other, since both become null here.
        Set<String> keys = new HashSet<>(requested.keySet());
        keys.addAll(stored.keySet());
        // The first differing key found throws. HashSet order is not fixed, so when several keys
        // differ, any one of them may be named in the message. For example, a requested port of
        // "5432" against a stored 5432 passes.
        for (String key : keys) {
            // Values come back from JSON, so a number may return as text.
            if (!isSensitive.test(key)
                    && !Objects.equals(Objects.toString(requested.get(key), null), Objects.toString(stored.get(key), null))) {
                throw new OperationNotAllowedException(
                        "'%s' of template connection '%s' can't be changed".formatted(key, templateConnection.getName()));
            }
        }
    }
}
