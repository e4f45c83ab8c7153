/*
 * Exposes three JSON-RPC methods that pass straight through to PreferenceService: get_schemas and
 * get_values return its collections unchanged, and set_value hands on an id and an optional value.
 * The constructor gives AbstractJsonRpcService this service's only exception mapping. As a result,
 * a ValidationException thrown below any of these methods reaches the caller as a
 * ValidationRpcException, and every other exception passes through as it is.
 */
package com.quabevel.pro.preference.infrastructure.rpc;

import com.quabevel.pro.preference.api.PreferenceService;
import com.quabevel.pro.preference.api.PreferenceValueRepresentation;
import com.quabevel.pro.preference.api.representations.PreferenceSchemaRepresentation;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.rpc.exceptions.ValidationRpcException;
import com.quabevel.pro.validation.ValidationException;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcOptional;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcParam;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcService;

import jakarta.inject.Inject;

import java.util.Collection;

import javax.annotation.Nullable;

/**
 * The contributed preferences of the current user over JSON-RPC: the schemas the user is shown, their values, and
 * setting one (null restores the default).
 */
@JsonRpcService
public class PreferenceRpcService extends AbstractJsonRpcService {

    private final PreferenceService preferenceService;

    /**
     * The mapping is built once here, and build() copies it into an unmodifiable map, so it can't
     * change after construction.
     */
    @Inject
    public PreferenceRpcService(final PreferenceService preferenceService) {
        // An unknown id or a value a validator refuses comes back with the validator's text.
        super(new RpcExceptionsMappingBuilder()
                .put(ValidationException.class, t -> new ValidationRpcException(t.getMessage()))
                .build());
        this.preferenceService = preferenceService;
    }

    @JsonRpcMethod("get_schemas")
    public Collection<PreferenceSchemaRepresentation> getSchemas() {
        return preferenceService.getSchemas();
    }

    @JsonRpcMethod("get_values")
    public Collection<PreferenceValueRepresentation> getValues() {
        return preferenceService.getValues();
    }

    @JsonRpcMethod("set_value")
    public void setValue(@JsonRpcParam("id") final String id,
                         @JsonRpcParam("value") @JsonRpcOptional @Nullable final Object value) {
        preferenceService.setValue(id, value);
    }
}
