/*
 * Imports an uploaded CSV into a database table. consume requires the file part and reads the
 * import params. It then builds a platform instance for the connection on behalf of the current
 * user and streams the parsed rows into the platform's data insert. The parsing rules match the
 * copy job, so the same CSV works for both.
 */
package com.quabevel.amppersonal.rest.servlet;

import com.quabevel.pro.common.exceptions.ExceptionReportingService;
import com.quabevel.pro.common.servlet.AbstractFileImportServlet;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoApplicationService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.platform.api.dataimport.datainsert.DataInsertParams;
import com.quabevel.pro.platform.commonapi.PlatformInstance;
import com.quabevel.pro.platform.commonapi.connection.BaseConnectionParameters;
import com.quabevel.pro.user.api.UserClientService;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvParser;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * POST /api/data-insert: multipart fields connectionId and params (the import as JSON, see
 * DataInsertParams), optionally delimiter (default a comma) and header ("true" when the first line
 * names the columns), then the part "file" with the CSV text in UTF-8. An empty unquoted value is
 * imported as NULL, "" as an empty string.
 */
public class LocalDataInsertServlet extends AbstractFileImportServlet {

    /**
     * Shared by all requests; a reader is built per call from this configured mapper.
     */
    private static final CsvMapper CSV = new CsvMapper();

    private final ObjectMapper objectMapper;
    private final DatabaseConnectionInfoApplicationService connections;
    private final PlatformRegistry platformRegistry;
    private final IdGenerator idGenerator;
    private final UserClientService users;

    @Inject
    public LocalDataInsertServlet(ObjectMapper objectMapper, ExceptionReportingService exceptionReportingService,
                                  DatabaseConnectionInfoApplicationService connections,
                                  PlatformRegistry platformRegistry, IdGenerator idGenerator,
                                  UserClientService users) {
        super(objectMapper, "file", "Data import", exceptionReportingService);
        this.objectMapper = objectMapper;
        this.connections = connections;
        this.platformRegistry = platformRegistry;
        this.idGenerator = idGenerator;
        this.users = users;
    }

    @Override
    protected void consume(Map<String, String> fields, @Nullable InputStream file) throws IOException {
        // The file part is required here, and the stream this returns is the one parsed below.
        InputStream csv = checkFileIsNotNull(file);
        // Parsed before the connection lookup, so bad params fail first.
        DataInsertParams params = objectMapper.readValue(fields.get("params"), DataInsertParams.class);
        DatabaseConnectionInfoRepresentation connection = connections.getExistingById(fields.get("connectionId"));
        // The connection parameters are built here from the stored connection's name, driver,
        // properties, advanced properties and script. The instance is tied to the current user's
        // id.
        var instance = (PlatformInstance) platformRegistry.getExistingById(connection.getPlatform())
                .createPlatformInstance(connection.getId(), users.existingCurrentUserId(),
                        new BaseConnectionParameters(connection.getName(), connection.getDriverId(),
                                connection.getConnectionProperties(), connection.getAdvancedConnectionProperties(),
                                connection.getScript()));

        // Only the first character of delimiter counts, and it is a comma when the field is
        // missing. header skips the first line only when it reads "true", in any case.
        CsvSchema schema = CsvSchema.emptySchema()
                .withColumnSeparator(fields.getOrDefault("delimiter", ",").charAt(0))
                .withSkipFirstDataRow(Boolean.parseBoolean(fields.get("header")));
        // Every line becomes a list of strings by position. The line a,,"" gives ["a", null, ""],
        // and empty lines are skipped.
        try (MappingIterator<List<String>> rows = CSV.readerForListOf(String.class)
                .with(schema)
                .with(CsvParser.Feature.WRAP_AS_ARRAY)
                .with(CsvParser.Feature.EMPTY_UNQUOTED_STRING_AS_NULL)
                .with(CsvParser.Feature.SKIP_EMPTY_LINES)
                .readValues(new InputStreamReader(csv, StandardCharsets.UTF_8))) {
            // Rows are read as the insert pulls them. The reader, and with it the upload stream,
            // closes when the insert returns or throws.
            instance.createDataInsert(idGenerator, null).insert(params, rows);
        }
    }
}
