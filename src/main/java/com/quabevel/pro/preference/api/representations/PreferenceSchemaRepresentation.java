/*
 * Built by PreferenceServiceImpl.getSchemas for each schema the current user is shown, pairing its
 * id with the enabled flag.
 */
package com.quabevel.pro.preference.api.representations;

import lombok.Value;

/**
 * A visible schema. A SYSTEM schema is enabled once a value is stored for it; a USER schema is
 * enabled unless such a system value replaces its own.
 */
@Value
public class PreferenceSchemaRepresentation {
    String id;
    boolean enabled;
}
