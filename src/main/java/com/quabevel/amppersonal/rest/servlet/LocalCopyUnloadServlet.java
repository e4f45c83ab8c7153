/*
 * Handles the copy job. consume opens a platform instance for the named database connection. copy
 * then streams a CSV object from the object store into an import, or unload runs SQL and uploads
 * its first result set as a CSV object. Both directions share the delimiter rule and the CSV
 * shape: null values become empty unquoted fields and read back as null. An unloaded object
 * therefore copies back in with header set to "true".
 */
package com.quabevel.amppersonal.rest.servlet;

import com.quabevel.pro.common.exceptions.ExceptionReportingService;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.common.servlet.AbstractFileImportServlet;
import com.quabevel.pro.common.utils.FlatFileSystemUtil;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoApplicationService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.dbbrowser.core.mappers.ConnectionParametersMapper;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreBrowserService;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreObjectDownloadRequestRepresentation;
import com.quabevel.pro.objectstore.browser.api.ObjectStoreUploadRequestRepresentation;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.platform.api.dataimport.datainsert.DataInsertParams;
import com.quabevel.pro.platform.commonapi.PlatformInstance;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.query.execution.DataProviderCreationOptions;
import com.quabevel.pro.platform.commonapi.query.execution.QueryExecutionOptions;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderBaseResult;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderColumn;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderResultSet;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvParser;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * POST /api/copy moves data between an object store and a database in this process, without passing it
 * through the client, so the request has form fields only. operation "copy" loads a CSV object into a table;
 * "unload" writes the rows of a query as a CSV object (with a header line). Both name the database connection
 * (connectionId), the object (objectStoreConnectionId, rootDirectory, the folder path and name) and optionally the
 * delimiter (default a comma); copy adds params (the import, see DataInsertParams) and header ("true" when the
 * first line names the columns), unload adds sql.
 */
public class LocalCopyUnloadServlet extends AbstractFileImportServlet {

    /**
     * One mapper serves all requests; a configured Jackson mapper can be shared across threads,
     * and readers and writers are built per call.
     */
    private static final CsvMapper CSV = new CsvMapper();

    private final ObjectMapper objectMapper;
    private final DatabaseConnectionInfoApplicationService connections;
    private final PlatformRegistry platformRegistry;
    private final ConnectionParametersMapper connectionParametersMapper;
    private final ObjectStoreBrowserService objectStores;
    private final IdGenerator idGenerator;

    @Inject
    public LocalCopyUnloadServlet(final ObjectMapper objectMapper, final ExceptionReportingService exceptionReportingService,
                                  final DatabaseConnectionInfoApplicationService connections,
                                  final PlatformRegistry platformRegistry,
                                  final ConnectionParametersMapper connectionParametersMapper,
                                  final ObjectStoreBrowserService objectStores, final IdGenerator idGenerator) {
        super(objectMapper, "file", "Copy", exceptionReportingService);
        this.objectMapper = objectMapper;
        this.connections = connections;
        this.platformRegistry = platformRegistry;
        this.connectionParametersMapper = connectionParametersMapper;
        this.objectStores = objectStores;
        this.idGenerator = idGenerator;
    }

    @Override
    protected void consume(final Map<String, String> fields, @Nullable final InputStream file) throws IOException {
        // Checked first, before any connection or object store is touched.
        checkFileIsNull(file);
        final DatabaseConnectionInfoRepresentation connection = connections.getExistingById(fields.get("connectionId"));
        // The instance comes from the connection's platform and is built from the connection id
        // and the parameters the mapper derives from the stored connection. The same instance
        // serves copy and unload.
        final var instance = (PlatformInstance) platformRegistry.getExistingById(connection.getPlatform())
                .createPlatformInstance(connection.getId(), connectionParametersMapper.map(connection));
        // Only the first character counts: ";;" gives ';', and a missing field gives ','.
        final char delimiter = fields.getOrDefault("delimiter", ",").charAt(0);
        // String.valueOf turns a missing field into "null", so the switch falls to the error
        // "Unknown operation 'null'" instead of failing on a null switch value.
        final String operation = String.valueOf(fields.get("operation"));
        switch (operation) {
            case "copy" -> copy(instance, fields, delimiter);
            case "unload" -> unload(instance, fields, delimiter);
            default -> throw new IllegalArgumentException("Unknown operation '%s'; use copy or unload".formatted(operation));
        }
    }

    private void copy(final PlatformInstance instance, final Map<String, String> fields, final char delimiter)
            throws IOException {
        // Params are parsed before the object is opened, so bad JSON fails without a download.
        final DataInsertParams params = objectMapper.readValue(fields.get("params"), DataInsertParams.class);
        // No columns are declared, so each line reads as a list of strings by position. Only
        // "true", in any case, skips the first line; a missing header field means every line is
        // data.
        final CsvSchema schema = CsvSchema.emptySchema()
                .withColumnSeparator(delimiter)
                .withSkipFirstDataRow(Boolean.parseBoolean(fields.get("header")));
        // The object is found by its folder-relative path plus its name, and a missing path means
        // the root directory. Both the stream and the row iterator close when the insert ends or
        // fails.
        try (InputStream csv = objectStores.open(new ObjectStoreObjectDownloadRequestRepresentation(
                fields.get("objectStoreConnectionId"), fields.get("rootDirectory"),
                FlatFileSystemUtil.getRelativePath(fields.getOrDefault("path", ""), fields.get("name")), fields.get("name")));
             MappingIterator<List<String>> rows = CSV.readerForListOf(String.class)
                     .with(schema)
                     .with(CsvParser.Feature.WRAP_AS_ARRAY)
                     .with(CsvParser.Feature.EMPTY_UNQUOTED_STRING_AS_NULL)
                     .with(CsvParser.Feature.SKIP_EMPTY_LINES)
                     .readValues(new InputStreamReader(csv, StandardCharsets.UTF_8))) {
            // Rows are pulled from the iterator as the insert asks for them, so the object is
            // streamed rather than loaded whole.
            instance.createDataInsert(idGenerator, null).insert(params, rows);
        }
    }

    private void unload(final PlatformInstance instance, final Map<String, String> fields, final char delimiter)
            throws IOException {
        final ProviderResultSet resultSet;
        try (DataProvider provider = instance.createDataProvider(Map.of(), DataProviderCreationOptions.RUN_SCRIPT_WITH_ABORT_WITH_QUERY)) {
            // A script can give several results, such as update counts. The first one that carries
            // a result set is taken, and a script with none fails.
            resultSet = provider.getProviderResults(fields.get("sql"), null, QueryExecutionOptions.EMPTY).stream()
                    .map(ProviderBaseResult::getResultSet)
                    .flatMap(Optional::stream)
                    .findFirst()
                    .orElseThrow(() -> new QuabevelRuntimeException("The query returned no rows to unload"));
        } catch (SQLException e) {
            // Wrapped as unchecked, keeping the driver's message.
            throw new QuabevelRuntimeException(e.getMessage(), e);
        }
        // The whole CSV is built in memory before the upload, so its size is bounded by the heap.
        final var out = new ByteArrayOutputStream();
        try (SequenceWriter csv = CSV.writer(CsvSchema.emptySchema().withColumnSeparator(delimiter)).writeValues(out)) {
            // The header line always comes first, so copying this object back needs header "true"
            // to skip it.
            csv.write(resultSet.getColumns().stream().map(ProviderColumn::getName).toList());
            for (final var row : resultSet.getData()) {
                // Null is written as an empty field, which copy reads back as null.
                csv.write(row.getValues().stream().map(value -> value == null ? "" : value).toList());
            }
        }
        // The folder path is passed as given, and the empty string means the root directory.
        objectStores.uploadObject(new ObjectStoreUploadRequestRepresentation(fields.get("objectStoreConnectionId"),
                fields.get("rootDirectory"), fields.getOrDefault("path", ""), fields.get("name")),
                new ByteArrayInputStream(out.toByteArray()));
    }
}
