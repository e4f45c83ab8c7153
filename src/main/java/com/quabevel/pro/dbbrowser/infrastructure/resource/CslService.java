/*
 * Exposes four JSON-RPC methods that pass their parameters unchanged to
 * QuabevelScriptApplicationService and return its result as is. The constructor builds an
 * exception mapping and hands it to AbstractJsonRpcService. OperationNotAllowedException is mapped
 * to ForbiddenException. QuabevelScriptException is mapped to QuabevelScriptRpcException, which
 * carries the exception's message and the positions collected from it.
 */
package com.quabevel.pro.dbbrowser.infrastructure.resource;

import com.quabevel.pro.dbbrowser.api.QuabevelScriptApplicationService;
import com.quabevel.pro.dbbrowser.api.representations.CodePosition;
import com.quabevel.pro.dbbrowser.api.representations.Fqn;
import com.quabevel.pro.dbbrowser.api.representations.ResourceRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.ScriptResourceRepresentation;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.rpc.exceptions.ForbiddenException;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.quabevel.script.api.QuabevelScriptException;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcParam;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcService;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

@JsonRpcService
public class CslService extends AbstractJsonRpcService {

    private final QuabevelScriptApplicationService quabevelScriptApplicationService;

    @Inject
    public CslService(QuabevelScriptApplicationService quabevelScriptApplicationService) {
        // The mapping has to be built by a static method, because it is passed to the superclass
        // constructor before any instance field is set.
        super(createRpcExceptionsBuilder().build());

        this.quabevelScriptApplicationService = quabevelScriptApplicationService;
    }

    private static RpcExceptionsMappingBuilder createRpcExceptionsBuilder() {
        return new RpcExceptionsMappingBuilder()
                .put(OperationNotAllowedException.class, t -> new ForbiddenException())
                .put(
                        QuabevelScriptException.class,
                        t -> new QuabevelScriptRpcException(t.getMessage(), t.collectErrorPositions()));
    }

    /**
     * Returns an empty Optional when the service finds no position for the fqn.
     */
    @JsonRpcMethod("get_code_position")
    public Optional<CodePosition> getCodePosition(
            @JsonRpcParam("session_id") String sessionId,
            @JsonRpcParam("script") ScriptResourceRepresentation scriptResource,
            @JsonRpcParam("fqn") Fqn fqn) {
        return quabevelScriptApplicationService.getCodePosition(sessionId, scriptResource, fqn);
    }

    /**
     * Returns the service's generated text for the given entity ids and connection.
     */
    @JsonRpcMethod("generate_test_run")
    public String generateTestRun(
            @JsonRpcParam("entity_ids") List<String> entityIds,
            @JsonRpcParam("connection_id") String connectionId) {
        return quabevelScriptApplicationService.generateTestRun(entityIds, connectionId);
    }

    /**
     * Returns the service's answer for the given resources.
     */
    @JsonRpcMethod("is_lineage_runtime_config_mandatory")
    public boolean isLineageRuntimeConfigMandatory(
            @JsonRpcParam("resources") List<ResourceRepresentation> resources) {
        return quabevelScriptApplicationService.isLineageRuntimeConfigMandatory(resources);
    }

    /**
     * Returns an empty Optional when the service resolves no dependency by that name in the
     * project.
     */
    @JsonRpcMethod("resolve_dependency")
    public Optional<QuabevelScriptApplicationService.ProjectDependency> resolveDependency(
            @JsonRpcParam("project_id") String projectId,
            @JsonRpcParam("dependency_name") String dependencyName) {
        return quabevelScriptApplicationService.resolveDependency(projectId, dependencyName);
    }
}
