/*
 * Jackson passes each JSON field to put and writes getValues back out as top-level fields, keeping
 * the order they arrived in.
 */
package com.quabevel.pro.license.core.domain.model.licenseserver;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Facts the licence server adds to a validation answer for the client to show; handed on as they came.
 */
public class ValidationAdditionalData {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * A repeated name keeps its first position but takes the later value.
     */
    @JsonAnySetter
    void put(String name, Object value) {
        values.put(name, value);
    }
}
