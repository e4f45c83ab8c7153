/*
 * Read and write contract over a connection's form values. The key-and-label methods do the actual
 * work. The ParameterWithLabel defaults unpack a constant such as
 * CommonParameters.INFO_PARAMETER_PORT into its name and label. Optional getters report absence,
 * while the getExisting ones require a value unless the mode relaxes that. Mutators change this
 * object's own values, so call copy before applying overrides that must not reach the source.
 */
package com.quabevel.pro.platform.commonapi.connection;

import com.quabevel.pro.common.parameters.ParameterWithLabel;

import java.util.Map;
import java.util.Optional;

/**
 * The settings of one connection as its form stored them: name, driver, the form's values, advanced driver
 * properties and the script run on connecting. Values are read by key; the label names the value in errors.
 */
public interface ConnectionParameters {

    String getName();

    String getDriverId();

    String getScript();

    ConnectionParameterMode getMode();

    Map<String, Object> getParameters();

    Map<String, Object> getAdvancedParameters();

    Optional<String> getStringValue(String key, String label);

    Optional<Integer> getIntegerValue(String key, String label);

    Optional<Boolean> getBooleanValue(String key, String label);

    String getExistingStringValue(String key, String label);

    boolean getExistingBooleanValue(String key, String label);

    /**
     * A null or blank value removes the key.
     */
    void putOrRemoveIfEmptyValue(String key, Object value);

    void setStringValueOrRemoveIfEmpty(String key, String value);

    /**
     * An independent copy, so that overrides applied to it stay out of this connection.
     */
    ConnectionParameters copy();

    /**
     * Delegates with the constant's name as the key and its label for messages; the other defaults
     * below work the same way.
     */
    default Optional<String> getStringValue(ParameterWithLabel parameter) {
        return getStringValue(parameter.name(), parameter.label());
    }

    default Optional<Integer> getIntegerValue(ParameterWithLabel parameter) {
        return getIntegerValue(parameter.name(), parameter.label());
    }

    default Optional<Boolean> getBooleanValue(ParameterWithLabel parameter) {
        return getBooleanValue(parameter.name(), parameter.label());
    }

    default String getExistingStringValue(ParameterWithLabel parameter) {
        return getExistingStringValue(parameter.name(), parameter.label());
    }

    default boolean getExistingBooleanValue(ParameterWithLabel parameter) {
        return getExistingBooleanValue(parameter.name(), parameter.label());
    }
}
