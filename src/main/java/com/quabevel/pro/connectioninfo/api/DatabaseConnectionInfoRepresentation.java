/*
 * API-side shape of a database connection, adding the driver, advanced properties, script and
 * colour to the inherited fields; Lombok generates the accessors, and toString and equality
 * include the superclass fields.
 */
package com.quabevel.pro.connectioninfo.api;

import com.quabevel.pro.common.connectioninfo.api.ConnectionInfoRepresentation;

import java.util.LinkedHashMap;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A database connection: its platform's connection values, the driver (none means the platform's
 * own), driver properties, and a script run on every new session.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class DatabaseConnectionInfoRepresentation extends ConnectionInfoRepresentation {
    @Nullable
    private String driverId;
    /**
     * Starts as an empty map, so an instance built with the no-args constructor has no null map
     * until a setter assigns one.
     */
    private LinkedHashMap<String, Object> advancedConnectionProperties = new LinkedHashMap<>();
    @Nullable
    private String script;
    @Nullable
    private String connectionColor;
}
