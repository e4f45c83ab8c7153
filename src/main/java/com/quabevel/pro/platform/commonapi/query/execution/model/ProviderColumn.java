/*
 * Lombok value with final fields, getters, and equals and hashCode over name and type.
 */
package com.quabevel.pro.platform.commonapi.query.execution.model;

import lombok.Value;

/**
 * A result set column: its label and the type name the database reported.
 */
@Value
public class ProviderColumn {
    String name;
    String type;
}
