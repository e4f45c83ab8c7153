/*
 * Exposes connection and template management as JSON-RPC methods, each of which passes its work to
 * one of three application services: the connection-info, the import/export or the template
 * service. Every representation returned by a list, create or update call first goes through
 * withoutSecret. That method looks up the connection's platform in the registry and keeps only the
 * properties the platform does not mark as secured. Connection strings, test results and import
 * responses are returned as the services build them. The class holds only its four injected
 * collaborators, and the constructor's mapping turns service exceptions into RPC errors.
 */
package com.quabevel.pro.connectioninfo.infrastructure.rpc.service;

import com.quabevel.pro.common.connectioninfo.api.ConnectionInfoSecurityUtils;
import com.quabevel.pro.common.connectioninfo.api.ConnectionStringsRepresentation;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoApplicationService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.connectioninfo.api.TemplateInfoApplicationService;
import com.quabevel.pro.connectioninfo.api.TemplateInfoRepresentation;
import com.quabevel.pro.connectioninfo.api.importexport.ConnectionInfoImportExportApplicationService;
import com.quabevel.pro.connectioninfo.api.importexport.representations.DatabasePreviewChangeRepresentation;
import com.quabevel.pro.importexport.api.representation.ImportRequestRepresentation;
import com.quabevel.pro.importexport.api.representation.ImportResponseRepresentation;
import com.quabevel.pro.importexport.api.representation.PreviewImportRequestRepresentation;
import com.quabevel.pro.importexport.api.representation.PreviewImportResponseRepresentation;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.rpc.exceptions.ForbiddenException;
import com.quabevel.pro.rpc.exceptions.ValidationRpcException;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.quabevel.pro.validation.ValidationException;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcOptional;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcParam;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcService;

import jakarta.inject.Inject;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The database connections of the current user, and the template connections shared with users and groups, over
 * JSON-RPC. The secured value of a connection (its password) never goes back to the client; requests without it
 * keep the stored one.
 */
@JsonRpcService
public class DatabaseConnectionInfoRpcService extends AbstractJsonRpcService {

    /**
     * The four collaborators are set once by the injector and never reassigned, so the service
     * keeps no per-call state.
     */
    private final DatabaseConnectionInfoApplicationService connectionInfoService;
    private final ConnectionInfoImportExportApplicationService importExportService;
    /**
     * Consulted on every outgoing connection or template to learn which of its property keys are
     * secured.
     */
    private final PlatformRegistry platformRegistry;
    private final TemplateInfoApplicationService templateInfoService;

    /**
     * Each listed exception type becomes an RPC exception that carries only the original message:
     * OperationNotAllowedException becomes a forbidden error and the other four become validation
     * errors.
     */
    @Inject
    public DatabaseConnectionInfoRpcService(DatabaseConnectionInfoApplicationService connectionInfoService,
                                            ConnectionInfoImportExportApplicationService importExportService,
                                            PlatformRegistry platformRegistry,
                                            TemplateInfoApplicationService templateInfoService) {
        // Not found, refused input and a connection the server refuses come back with their reason.
        super(new RpcExceptionsMappingBuilder()
                .put(OperationNotAllowedException.class, t -> new ForbiddenException(t.getMessage()))
                .put(ValidationException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(IllegalArgumentException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(SQLException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(QuabevelRuntimeException.class, t -> new ValidationRpcException(t.getMessage()))
                .build());
        this.connectionInfoService = connectionInfoService;
        this.importExportService = importExportService;
        this.platformRegistry = platformRegistry;
        this.templateInfoService = templateInfoService;
    }

    @JsonRpcMethod("list_connection_info")
    public Collection<DatabaseConnectionInfoRepresentation> listConnections() {
        // The secured properties are filtered on each element before the list is built, and
        // Stream.toList gives an unmodifiable list.
        return connectionInfoService.getUserConnections().stream().map(this::withoutSecret).toList();
    }

    @JsonRpcMethod("create_connection_info")
    public DatabaseConnectionInfoRepresentation createConnection(
            @JsonRpcParam("connection_info") DatabaseConnectionInfoRepresentation connectionInfo) {
        // The service's result is filtered before it is returned, so a secured value sent in the
        // request is not echoed back.
        return withoutSecret(connectionInfoService.createConnection(connectionInfo));
    }

    @JsonRpcMethod("update_connection_info")
    public DatabaseConnectionInfoRepresentation updateConnection(
            @JsonRpcParam("connection_info") DatabaseConnectionInfoRepresentation connectionInfo) {
        // Filtered in the same way as create, so an update reply never carries a secured value
        // either.
        return withoutSecret(connectionInfoService.updateConnection(connectionInfo));
    }

    @JsonRpcMethod("remove_connection_info")
    public boolean removeConnection(@JsonRpcParam("id") String id) {
        return connectionInfoService.removeConnection(id);
    }

    /** Tests the stored connection; a failure comes back as the error of the call. */
    @JsonRpcMethod("test_connect_by_id")
    public boolean testConnectionById(@JsonRpcParam("connection_id") String id) {
        // The connection is loaded by id before it is tested, so the test uses the stored values;
        // the client sends only the id.
        return connectionInfoService.testConnection(connectionInfoService.getExistingById(id));
    }

    @JsonRpcMethod("test_connect_by_form")
    public boolean testConnectionByForm(
            @JsonRpcParam("connection_form") DatabaseConnectionInfoRepresentation connectionInfo) {
        return connectionInfoService.testConnection(connectionInfo);
    }

    @JsonRpcMethod("get_connection_strings")
    public ConnectionStringsRepresentation getConnectionStrings(
            @JsonRpcParam("connection_form") DatabaseConnectionInfoRepresentation connectionInfo,
            @JsonRpcParam("include_sensitive_data") boolean includeSensitiveData) {
        // Unlike list, create and update results, connection strings do not pass through
        // withoutSecret, so whether sensitive values appear depends only on includeSensitiveData
        // and the service.
        return connectionInfoService.getConnectionStrings(connectionInfo, includeSensitiveData);
    }

    @JsonRpcMethod("preview_import")
    public PreviewImportResponseRepresentation<DatabasePreviewChangeRepresentation> previewImport(
            @JsonRpcParam("package_file_id") String packageFileId) {
        // The package file id alone makes up the request, and the preview response is returned as
        // the service builds it.
        return importExportService.previewImportPackage(new PreviewImportRequestRepresentation(packageFileId));
    }

    /** Without connections_to_import, all connections of the package are imported. */
    @JsonRpcMethod("import_connection_info")
    public ImportResponseRepresentation importConnections(
            @JsonRpcParam("package_file_id") String packageFileId,
            @JsonRpcParam("connections_to_import") @JsonRpcOptional @Nullable Set<String> connectionsToImport) {
        // A null connectionsToImport is handed to withConnectionIds unchanged, because the builder
        // call is made whether or not the set was sent.
        return importExportService.importPackage(ImportRequestRepresentation.forFile(packageFileId)
                .withConnectionIds(connectionsToImport));
    }

    @JsonRpcMethod("list_template_info")
    public Collection<TemplateInfoRepresentation> listTemplates() {
        // Templates are a subtype of the connection representation, as the bound on withoutSecret
        // requires, so the same secured-key filter applies to them.
        return templateInfoService.getTemplates().stream().map(this::withoutSecret).toList();
    }

    @JsonRpcMethod("create_template_info")
    public TemplateInfoRepresentation createTemplate(@JsonRpcParam("template_info") TemplateInfoRepresentation templateInfo) {
        // The created template is filtered before it is returned, as connections are.
        return withoutSecret(templateInfoService.createTemplate(templateInfo));
    }

    @JsonRpcMethod("update_template_info")
    public TemplateInfoRepresentation updateTemplate(@JsonRpcParam("template_info") TemplateInfoRepresentation templateInfo) {
        // Filtered like create, so the reply does not include the template's secured values.
        return withoutSecret(templateInfoService.updateTemplate(templateInfo));
    }

    /** The version is the one the caller read, so a template changed meanwhile is not removed. */
    @JsonRpcMethod("remove_template_info")
    public boolean removeTemplate(@JsonRpcParam("id") String id, @JsonRpcParam("version") Integer version) {
        return templateInfoService.removeTemplate(id, version);
    }

    @JsonRpcMethod("test_template_by_form")
    public boolean testTemplateByForm(
            @JsonRpcParam("connection_form") DatabaseConnectionInfoRepresentation connectionInfo) {
        // A template form is tested through the template service, not through the connection
        // service that test_connect_by_form uses.
        return templateInfoService.testTemplate(connectionInfo);
    }

    @JsonRpcMethod("get_template_connection_strings")
    public ConnectionStringsRepresentation getTemplateConnectionStrings(
            @JsonRpcParam("connection_form") DatabaseConnectionInfoRepresentation connectionInfo,
            @JsonRpcParam("include_sensitive_data") boolean includeSensitiveData) {
        // Like getConnectionStrings, but for templates; the result is not filtered here either.
        return templateInfoService.getTemplateConnectionStrings(connectionInfo, includeSensitiveData);
    }

    /**
     * Changes the given object in place and returns it. When the registry knows the connection's
     * platform, the property map is replaced by one that keeps only the keys the predicate
     * accepts, which are the keys the platform's security parameters do not mark as secured. For
     * example, if password is secured, properties host, port and password leave as host and port.
     * A platform the registry does not know leaves the properties untouched.
     */
    private <T extends DatabaseConnectionInfoRepresentation> T withoutSecret(T connectionInfo) {
        platformRegistry.getById(connectionInfo.getPlatform()).ifPresent(platform -> connectionInfo.setConnectionProperties(
                ConnectionInfoSecurityUtils.filterInfo(connectionInfo.getConnectionProperties(),
                        key -> !platform.getSecurityParameters().isSecured(key))));
        // Returning the argument lets the method serve both as a stream map step and as a wrapper
        // around single service results.
        return connectionInfo;
    }
}
