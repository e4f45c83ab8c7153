/*
 * Hands out a new Dropwizard-configured Jackson mapper on each call, so settings a caller adds
 * stay local. The snake-case variant maps a property such as databaseName to database_name.
 */
package com.quabevel.core.json.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

import io.dropwizard.jackson.Jackson;

/**
 * Fresh mappers configured like the program's own (Optional, java.time and the other modules Dropwizard registers),
 * for code that needs its own settings on top.
 */
public final class ObjectMapperConfig {

    private ObjectMapperConfig() {
    }

    public static ObjectMapper buildDefaultMapper() {
        return Jackson.newObjectMapper();
    }

    public static ObjectMapper buildSnakeCaseMapper() {
        return Jackson.newObjectMapper().setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE);
    }
}
