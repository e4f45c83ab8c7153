/*
 * Supplies one ObjectMapper to Jersey for every type, so REST bodies use the program's Jackson
 * settings.
 */
package com.quabevel.amppersonal.rest.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.Provider;

/**
 * Lets Jersey's Jackson feature use the program's ObjectMapper, so REST answers serialize like the RPC ones.
 */
@Provider
public class ObjectMapperResolver implements ContextResolver<ObjectMapper> {
    private final ObjectMapper mapper;

    public ObjectMapperResolver(final ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public ObjectMapper getContext(final Class<?> type) {
        // The type is ignored, and every class gets the same mapper.
        return mapper;
    }
}
