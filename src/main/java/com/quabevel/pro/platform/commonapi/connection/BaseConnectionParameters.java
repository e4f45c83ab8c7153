/*
 * Holds one connection's form values in insertion-ordered maps and reads them by key, converting
 * types as needed. The typed getters build on getStringValue, so blank text counts as missing
 * everywhere. The getExisting variants turn a missing value into an error, except in CLIPBOARD
 * mode, where they yield null or false. Writers drop null or blank values, so later reads see that
 * key as absent. copy passes the current maps back through the constructor, which copies them
 * again.
 */
package com.quabevel.pro.platform.commonapi.connection;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.common.parameters.BaseReadOnlyParameters;
import com.quabevel.pro.common.utils.CommonStringUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Connection parameters over copies of the given maps, so overrides applied to them never reach the caller's
 * connection. Values arrive from JSON, so numbers and booleans may also come as text.
 */
public class BaseConnectionParameters implements ConnectionParameters {
    private final String name;
    private final String driverId;
    private final Map<String, Object> parameters;
    private final Map<String, Object> advancedParameters;
    private final String script;
    private final ConnectionParameterMode mode;

    public BaseConnectionParameters(String name, String driverId, @Nullable Map<String, Object> parameters,
                                    @Nullable Map<String, Object> advancedParameters, String script) {
        this(name, driverId, parameters, advancedParameters, script, ConnectionParameterMode.DEFAULT);
    }

    public BaseConnectionParameters(String name, String driverId, @Nullable Map<String, Object> parameters,
                                    @Nullable Map<String, Object> advancedParameters, String script,
                                    ConnectionParameterMode mode) {
        this.name = name;
        this.driverId = driverId;
        // LinkedHashMap keeps the caller's key order, and a null map becomes empty so the getters
        // never need a null check on the map.
        this.parameters = parameters == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parameters);
        this.advancedParameters = advancedParameters == null ? new LinkedHashMap<>()
                : new LinkedHashMap<>(advancedParameters);
        this.script = script;
        this.mode = mode;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDriverId() {
        return driverId;
    }

    @Override
    public String getScript() {
        return script;
    }

    @Override
    public ConnectionParameterMode getMode() {
        return mode;
    }

    @Override
    public Map<String, Object> getParameters() {
        // This is the live map, so writes made through it skip the removal of blank values that
        // putOrRemoveIfEmptyValue does.
        return parameters;
    }

    @Override
    public Map<String, Object> getAdvancedParameters() {
        return advancedParameters;
    }

    /**
     * Blank text counts as no value.
     */
    @Override
    public Optional<String> getStringValue(String key, String label) {
        Object value = parameters.get(key);
        return value == null || CommonStringUtils.isBlank(value.toString()) ? Optional.empty()
                : Optional.of(value.toString());
    }

    @Override
    public Optional<Integer> getIntegerValue(String key, String label) {
        Object value = parameters.get(key);
        // Numeric JSON values are narrowed with intValue, so a Double of 3.7 reads as 3.
        if (value instanceof Number number) {
            return Optional.of(number.intValue());
        }
        // Text is trimmed before parsing, so " 42 " reads as 42. Blank text has already become
        // empty here. Any other non-numeric text fails with a message naming the label, for
        // example Port must be a whole number, not 'abc'.
        return getStringValue(key, label).map(text -> {
            try {
                return Integer.valueOf(text.trim());
            } catch (NumberFormatException e) {
                throw new QuabevelRuntimeException("%s must be a whole number, not '%s'".formatted(label, text), e);
            }
        });
    }

    @Override
    public Optional<Boolean> getBooleanValue(String key, String label) {
        // Only a missing key gives empty here. Blank text is still passed on to
        // BaseReadOnlyParameters, which decides how it reads.
        return parameters.get(key) == null ? Optional.empty()
                : Optional.of(new BaseReadOnlyParameters(parameters).getExistingBooleanValue(key, label));
    }

    @Override
    public String getExistingStringValue(String key, String label) {
        return getStringValue(key, label).orElseGet(() -> {
            // Callers in CLIPBOARD mode must therefore handle a null result.
            if (mode == ConnectionParameterMode.CLIPBOARD) {
                return null;
            }
            throw new QuabevelRuntimeException("%s must be provided".formatted(label));
        });
    }

    @Override
    public boolean getExistingBooleanValue(String key, String label) {
        // In CLIPBOARD mode only an absent key becomes false; a value that is present is still
        // parsed and can still fail.
        if (mode == ConnectionParameterMode.CLIPBOARD && parameters.get(key) == null) {
            return false;
        }
        return new BaseReadOnlyParameters(parameters).getExistingBooleanValue(key, label);
    }

    @Override
    public void putOrRemoveIfEmptyValue(String key, Object value) {
        // Only String values are checked for blankness. Other types, such as Boolean false or the
        // number 0, are stored as given.
        if (value == null || value instanceof String text && CommonStringUtils.isBlank(text)) {
            parameters.remove(key);
        } else {
            parameters.put(key, value);
        }
    }

    @Override
    public void setStringValueOrRemoveIfEmpty(String key, String value) {
        putOrRemoveIfEmptyValue(key, value);
    }

    @Override
    public ConnectionParameters copy() {
        // The constructor copies both maps again, so the copy and this object never share a map.
        // The name, script and mode are immutable values, so sharing them is harmless.
        return new BaseConnectionParameters(name, driverId, parameters, advancedParameters, script, mode);
    }
}
