/*
 * Serves the JSON-RPC calls that prepare saving a dataset. One call suggests a default column data
 * type for a platform. It looks the platform up in PlatformRegistry, treats it as a
 * PlatformSchemaHelper and converts its long string type through DataTypeMapper. The other call
 * starts a save session and wraps the result from SaveDatasetApplicationService.
 * OperationNotAllowedException is mapped to ForbiddenException.
 */
package com.quabevel.amppersonal.rest.rpc;

import com.quabevel.pro.execution.common.api.mappers.DataTypeMapper;
import com.quabevel.pro.execution.common.api.representations.DataTypeRepresentation;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.platform.commonapi.PlatformSchemaHelper;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.rpc.exceptions.ForbiddenException;
import com.quabevel.pro.savedataset.api.SaveDatasetApplicationService;
import com.quabevel.pro.savedataset.api.SaveSessionRepresentation;
import com.quabevel.pro.savedataset.api.StartSessionRepresentation;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcParam;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcService;

import jakarta.inject.Inject;

@JsonRpcService
public class SaveDatasetService extends AbstractJsonRpcService {

    private final SaveDatasetApplicationService saveDatasetApplicationService;
    private final PlatformRegistry platformRegistry;
    private final DataTypeMapper dataTypeMapper;

    @Inject
    public SaveDatasetService(
        final SaveDatasetApplicationService saveDatasetApplicationService,
        final PlatformRegistry platformRegistry,
        final DataTypeMapper dataTypeMapper
    ) {
        super(exceptionMapping().build());
        this.saveDatasetApplicationService = saveDatasetApplicationService;
        this.platformRegistry = platformRegistry;
        this.dataTypeMapper = dataTypeMapper;
    }

    /**
     * The Java name startCreate is overloaded, but clients reach this one as
     * get_default_data_type; the RPC name, not the Java name, must stay stable.
     */
    @JsonRpcMethod("get_default_data_type")
    public DataTypeRepresentation startCreate(
            @JsonRpcParam("platform") String platform,
            @JsonRpcParam("column_count") int columnCount
    ) {
        // The platform found by id must implement PlatformSchemaHelper. Any other platform fails
        // the cast with a ClassCastException, which the exception mapping does not translate. The
        // column count is passed unchanged to getLongStringDataType.
        return dataTypeMapper.toRepresentation(((PlatformSchemaHelper) platformRegistry.getExistingById(platform))
                .getLongStringDataType(columnCount));
    }

    @JsonRpcMethod("start_create")
    public SaveSessionRepresentation startCreate(
            @JsonRpcParam("create_table_parameters") StartSessionRepresentation startSessionRepresentation
    ) {
        // The service's session result is wrapped in a new SaveSessionRepresentation before it is
        // serialized.
        return new SaveSessionRepresentation(saveDatasetApplicationService.startSession(startSessionRepresentation));
    }

    private static AbstractJsonRpcService.RpcExceptionsMappingBuilder exceptionMapping() {
        // Only OperationNotAllowedException is translated, to ForbiddenException carrying its
        // message.
        return new AbstractJsonRpcService.RpcExceptionsMappingBuilder()
                .put(OperationNotAllowedException.class, e -> new ForbiddenException(e.getMessage()));
    }
}
