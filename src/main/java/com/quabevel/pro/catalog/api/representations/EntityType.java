/*
 * Two-way mapping between constants and their stored lowercase codes: getCode goes out, fromCode
 * comes back.
 */
package com.quabevel.pro.catalog.api.representations;

import java.util.Arrays;

/** The kinds of stored catalog entities; the code is the entity_type column's value. */
public enum EntityType {
    FOLDER("folder"),
    SQL_ENTITY("sql_entity"),
    SCHEDULED_EVENT("scheduled_event"),
    UPLOAD_TEMPLATE("upload_template"),
    DATA_INSERT_TEMPLATE("data_insert_template"),
    PROJECT_MANIFEST("project_manifest"),
    PROJECT_ACTION("project_action");

    private final String code;

    EntityType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Exact, case-sensitive match, so "Folder" throws IllegalArgumentException; a null code does
     * too, since equals(null) is false.
     */
    public static EntityType fromCode(String code) {
        return Arrays.stream(values())
                .filter(type -> type.code.equals(code))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown entity type " + code));
    }
}
