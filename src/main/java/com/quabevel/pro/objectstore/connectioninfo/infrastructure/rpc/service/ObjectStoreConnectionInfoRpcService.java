/*
 * Exposes object store connection, template and import operations as JSON-RPC methods, mostly as
 * one-line delegations to three application services. The methods that act by id resolve the
 * stored connection first and then pass that representation on. Removing a connection also cleans
 * the filter service's filters, which links connections to saved filters. The import methods take
 * a package file id as their input. OperationNotAllowedException is mapped to the RPC
 * ForbiddenException through the mapping handed to the base class.
 */
package com.quabevel.pro.objectstore.connectioninfo.infrastructure.rpc.service;

import com.quabevel.pro.externalfs.api.representations.ConnectionTestResultRepresentation;
import com.quabevel.pro.importexport.api.representation.ImportRequestRepresentation;
import com.quabevel.pro.importexport.api.representation.ImportResponseRepresentation;
import com.quabevel.pro.importexport.api.representation.PreviewImportRequestRepresentation;
import com.quabevel.pro.importexport.api.representation.PreviewImportResponseRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.api.ObjectStoreConnectionInfoApplicationService;
import com.quabevel.pro.objectstore.connectioninfo.api.ObjectStoreConnectionInfoRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.api.StorageInfoWithIdRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.api.TemplateInfoApplicationService;
import com.quabevel.pro.objectstore.connectioninfo.api.importexport.ObjectStoreImportExportApplicationService;
import com.quabevel.pro.objectstore.connectioninfo.api.importexport.representation.ObjectStorePreviewChangeRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.api.representation.TemplateInfoRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.core.filter.ObjectStoreFilterService;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.rpc.exceptions.ForbiddenException;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcOptional;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcParam;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcService;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

@JsonRpcService
public class ObjectStoreConnectionInfoRpcService extends AbstractJsonRpcService {


    /**
     * Covers connection CRUD, connection tests, metadata and storage browsing.
     */
    private final ObjectStoreConnectionInfoApplicationService objectStoreConnectionInfoApplicationService;
    private final TemplateInfoApplicationService templateInfoApplicationService;
    /**
     * Serves the preview and import RPC calls for uploaded packages.
     */
    private final ObjectStoreImportExportApplicationService importExportApplicationService;
    /**
     * Used only to remove deleted connections from saved filters.
     */
    private final ObjectStoreFilterService objectStoreFilterService;

    @Inject
    public ObjectStoreConnectionInfoRpcService(
            ObjectStoreConnectionInfoApplicationService objectStoreConnectionInfoApplicationService,
            TemplateInfoApplicationService templateInfoApplicationService,
            ObjectStoreImportExportApplicationService importExportApplicationService,
            ObjectStoreFilterService objectStoreFilterService) {
        // The exception mapping has to exist before the base class is built, so it comes from a
        // static helper rather than from instance state.
        super(createRpcExceptionsBuilder().build());
        this.objectStoreConnectionInfoApplicationService = objectStoreConnectionInfoApplicationService;
        this.templateInfoApplicationService = templateInfoApplicationService;
        this.importExportApplicationService = importExportApplicationService;
        this.objectStoreFilterService = objectStoreFilterService;
    }

    @JsonRpcMethod("create_connection_info")
    public ObjectStoreConnectionInfoRepresentation createConnection(
            @JsonRpcParam("connection_info") ObjectStoreConnectionInfoRepresentation connectionInfo) {
        return objectStoreConnectionInfoApplicationService.createConnection(connectionInfo);
    }

    @JsonRpcMethod("remove_connection_info")
    public boolean removeConnection(@JsonRpcParam("id") String id) {
        // Filters are only cleaned after the connection service reports a removal, so an unknown
        // id or failed removal leaves filters untouched and the caller gets false.
        boolean removed = objectStoreConnectionInfoApplicationService.removeConnection(id);
        if (removed) {
            objectStoreFilterService.removeConnectionFromFilters(id);
        }
        return removed;
    }

    @JsonRpcMethod("update_connection_info")
    public ObjectStoreConnectionInfoRepresentation updateConnection(
            @JsonRpcParam("connection_info") ObjectStoreConnectionInfoRepresentation connectionInfo) {
        return objectStoreConnectionInfoApplicationService.updateConnection(connectionInfo);
    }

    @JsonRpcMethod("list_connection_info")
    public Collection<ObjectStoreConnectionInfoRepresentation> listConnections() {
        return objectStoreConnectionInfoApplicationService.getUserConnections();
    }

    @JsonRpcMethod("test_connect_by_id")
    public ConnectionTestResultRepresentation testConnectionById(@JsonRpcParam("connection_id") String id) {
        // Testing by id uses the stored connection as the service returns it, whereas
        // test_connect_by_form tests whatever the caller submits.
        ObjectStoreConnectionInfoRepresentation connectionInfo = objectStoreConnectionInfoApplicationService.getExistingById(id);
        return objectStoreConnectionInfoApplicationService.testConnectionResult(connectionInfo);
    }

    @JsonRpcMethod("test_connect_by_form")
    public ConnectionTestResultRepresentation testConnectionByForm(
            @JsonRpcParam("connection_form") ObjectStoreConnectionInfoRepresentation connectionInfo) {
        return objectStoreConnectionInfoApplicationService.testConnectionResult(connectionInfo);
    }

    @JsonRpcMethod("get_metadata_details")
    public Map<String, Object> getMetadataDetails(
            @JsonRpcParam("connection_form") ObjectStoreConnectionInfoRepresentation connectionInfo,
            @JsonRpcParam("command_key") String commandKey) {
        // The submitted form is first resolved against the stored connection by the service, and
        // metadata is read from that result rather than from the raw form; commandKey picks which
        // details are returned.
        ObjectStoreConnectionInfoRepresentation actualConnectionInfo = objectStoreConnectionInfoApplicationService.getExistingConnectionInfoUpdatedWithConnectionInfo(connectionInfo);
        return objectStoreConnectionInfoApplicationService.getMetadataDetails(actualConnectionInfo, commandKey);
    }

    @JsonRpcMethod("list_storage_info")
    public StorageInfoWithIdRepresentation listStorageInfo(@JsonRpcParam("connection_id") String id,
            @JsonRpcParam("parent_id") @JsonRpcOptional @Nullable String parentId) {
        // The connection is looked up by id before listing, so storage is browsed with the stored
        // connection data.
        ObjectStoreConnectionInfoRepresentation connectionInfo = objectStoreConnectionInfoApplicationService.getExistingById(id);
        return objectStoreConnectionInfoApplicationService.listStorageInfo(connectionInfo, parentId);
    }

    @JsonRpcMethod("list_template_info")
    public Collection<TemplateInfoRepresentation> listTemplates() {
        return templateInfoApplicationService.getTemplates();
    }

    @JsonRpcMethod("create_template_info")
    public TemplateInfoRepresentation createTemplate(
            @JsonRpcParam("template_info") TemplateInfoRepresentation templateInfo) {
        return templateInfoApplicationService.createTemplate(templateInfo);
    }

    @JsonRpcMethod("update_template_info")
    public TemplateInfoRepresentation updateTemplate(
            @JsonRpcParam("template_info") TemplateInfoRepresentation templateInfo) {
        return templateInfoApplicationService.updateTemplate(templateInfo);
    }

    @JsonRpcMethod("remove_template_info")
    public boolean removeTemplate(@JsonRpcParam("id") String id, @JsonRpcParam("version") Integer version) {
        return templateInfoApplicationService.removeTemplate(id, version);
    }

    @JsonRpcMethod("test_template_by_form")
    public ConnectionTestResultRepresentation testTemplateByForm(
            @JsonRpcParam("connection_form") ObjectStoreConnectionInfoRepresentation connectionInfo) {
        // Template testing takes a connection-shaped form rather than a TemplateInfoRepresentation
        // and hands it to the template service.
        return templateInfoApplicationService.testTemplateResult(connectionInfo);
    }

    @JsonRpcMethod("preview_import")
    public PreviewImportResponseRepresentation<ObjectStorePreviewChangeRepresentation> previewImport(
            @JsonRpcParam("package_file_id") String packageFileId) {
        // The bare file id from the RPC call is wrapped in the request type the import/export
        // service expects.
        return importExportApplicationService.previewImportPackage(
                new PreviewImportRequestRepresentation(packageFileId));
    }

    @JsonRpcMethod("import_connection_info")
    public ImportResponseRepresentation importConnections(
            @JsonRpcParam("package_file_id") String packageFileId,
            @JsonRpcParam("connections_to_import") Set<String> connectionsToImport) {
        // The import request names the package file and narrows it to the chosen connection ids,
        // so connections left out of the set are not part of this request.
        return importExportApplicationService.importPackage(ImportRequestRepresentation
                .forFile(packageFileId)
                .withConnectionIds(connectionsToImport));
    }

    /**
     * Only OperationNotAllowedException is registered here; it becomes the RPC ForbiddenException
     * and keeps only its message.
     */
    private static RpcExceptionsMappingBuilder createRpcExceptionsBuilder() {
        return new RpcExceptionsMappingBuilder()
                .put(OperationNotAllowedException.class,
                        t -> new ForbiddenException(t.getMessage()));
    }

}
