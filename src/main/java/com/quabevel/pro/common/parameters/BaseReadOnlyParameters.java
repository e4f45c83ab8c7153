/*
 * Reads typed values from a parameter map; subclasses reach the map through the protected field.
 */
package com.quabevel.pro.common.parameters;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

import java.util.Map;

/**
 * Typed reads over a map of parameter values, without changing it.
 */
public class BaseReadOnlyParameters {
    protected final Map<String, ?> parameters;

    public BaseReadOnlyParameters(Map<String, ?> parameters) {
        // Keeps the caller's map itself rather than a copy, so later changes to that map show
        // through.
        this.parameters = parameters;
    }

    /**
     * The value must be present, either as a Boolean or as the text "true" or "false" (any case),
     * which is how values arrive after a JSON round trip. The label names the parameter in the
     * error.
     */
    public boolean getExistingBooleanValue(String key, String label) {
        Object value = parameters.get(key);
        if (value instanceof Boolean bool) {
            return bool;
        }
        // Example: "TRUE" gives true and "False" gives false; "yes", 1 or any other value falls
        // through to the error.
        if (value instanceof String text && (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))) {
            return Boolean.parseBoolean(text);
        }
        // A key that is present with a null value counts as missing.
        throw new QuabevelRuntimeException(value == null
                ? "%s must be provided".formatted(label)
                : "%s must be true or false, not '%s'".formatted(label, value));
    }
}
