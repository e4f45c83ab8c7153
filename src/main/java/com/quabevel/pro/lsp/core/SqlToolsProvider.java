package com.quabevel.pro.lsp.core;

import com.quabevel.lexer.api.sql.SqlParserProvider;
import com.quabevel.lexer.core.PlatformTokenizerOptions;
import com.quabevel.pro.common.appinfo.api.ApplicationInfo;
import com.quabevel.pro.common.appinfo.api.ApplicationInfoService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.lsp.core.documentservice.Document;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.platform.commonapi.CommonPlatformInstance;
import com.quabevel.pro.platform.commonapi.PlatformInfo;
import com.quabevel.pro.platform.commonapi.connection.BaseConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.sql.parsing.Lexer;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;
import com.quabevel.pro.platform.gsqlwrapper.api.GSqlAnsiSqlProcessor;
import com.cynerix.treesitter.lab.sql.SqlIdentifierSemantics;

import jakarta.inject.Inject;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Sql Tools Provider - collection of SQL tools in one place.
 */
public class SqlToolsProvider {
  private static final Logger log = LoggerFactory.getLogger(SqlToolsProvider.class);

  private final PlatformRegistry platformRegistry;
  private final ApplicationInfo appInfo;
  private final SqlParserProvider sqlParserProvider;

  /**
   * Instantiates a new Sql Tools provider.
   *
   * @param platformRegistry the platform registry
   * @param appInfoService application info service
   * @param sqlParserProvider SQL parser provider
   */
  @Inject
  public SqlToolsProvider(
      final PlatformRegistry platformRegistry,
      final ApplicationInfoService appInfoService,
      final SqlParserProvider sqlParserProvider) {

    this.platformRegistry = platformRegistry;
    // Application info is fetched once here and reused for every ANSI processor built later.
    this.appInfo = appInfoService.getInfo();
    this.sqlParserProvider = sqlParserProvider;
  }

  /**
   * Create lexer instance for the specified document.
   *
   * @param doc document
   * @return lexer instance
   */
  public Lexer createLexer(final Document doc) {
    // Lexes the whole current content with the document's platform processor, or with the ANSI
    // fallback.
    return getSqlProcessor(doc).lexer(doc.getContent());
  }

  /**
   * Get SQL processor for specified document.
   *
   * @param doc document
   * @return SQL processor instance
   */
  public SqlProcessor getSqlProcessor(final Document doc) {
    // Documents without a platform get a generic ANSI processor with backslash escaping.
    return doc.getPlatform().map(this::getSqlProcessorForPlatform).orElseGet(this::sqlAnsiSqlProcessor);
  }

  /**
   * Get SQL processor for specified platform.
   *
   * @param platform platform
   * @return SQL processor instance
   */
  public SqlProcessor getSqlProcessorForPlatform(final String platform) {
    // Unknown platform ids also fall back to ANSI rather than failing.
    return platformRegistry
        .getById(platform)
        .map(PlatformInfo::getSqlProcessor)
        .orElseGet(this::sqlAnsiSqlProcessor);
  }

  /**
   * A document without a platform reads names as the ANSI processor's dialect does, as the prompter
   * itself does when given no semantics. Otherwise empty when the document has no connection, the
   * platform is unknown, instance creation throws, or the instance offers no semantics.
   */
  public Optional<SqlIdentifierSemantics> getSqlIdentifierSemantics(final Document doc) {
    if (doc.getPlatform().isEmpty()) {
      return sqlAnsiSqlProcessor().getCompletePrompter()
          .map(prompter -> SqlIdentifierSemantics.forDialect(prompter.getSqlDialect()));
    }
    return getPlatformInstance(doc)
        .flatMap(CommonPlatformInstance::getSqlIdentifierSemantics);
  }

  /**
   * A new platform instance is created on every call; nothing is cached here.
   */
  public Optional<CommonPlatformInstance> getPlatformInstance(final Document doc) {
    var connection = doc.getConnection();

    // A platform instance needs connection details, so a document without a connection gets no
    // semantics.
    if (connection == null) {
      return Optional.empty();
    }

    return doc.getPlatform().flatMap(platform -> {
      // Creation failures are logged and treated as absent, so LSP features keep working without
      // identifier semantics.
      try {
        return platformRegistry
            .getById(platform)
            .map(platformInfo -> platformInfo.createPlatformInstance(connection.getId(),
                toConnectionParameters(connection)));
      } catch (Exception e) {
        log.warn("Couldn't create platform instance for LSP SQL identifier semantics", e);
        return Optional.empty();
      }
    });
  }

  /**
   * Built fresh on each call, using generic identifier and literal quotes with backslash escaping.
   */
  private GSqlAnsiSqlProcessor sqlAnsiSqlProcessor() {
    return new GSqlAnsiSqlProcessor(
        appInfo,
        sqlParserProvider,
        PlatformTokenizerOptions.backlashEscaping(
            PlatformTokenizerOptions.GENERIC_IDENTIFIER_QUOTES,
            PlatformTokenizerOptions.GENERIC_LITERAL_QUOTES));
  }

  /**
   * Maps the stored connection's name, driver, properties, advanced properties and script into
   * platform connection parameters.
   */
  private static ConnectionParameters toConnectionParameters(final DatabaseConnectionInfoRepresentation connection) {
    return new BaseConnectionParameters(connection.getName(), connection.getDriverId(),
        connection.getConnectionProperties(), connection.getAdvancedConnectionProperties(), connection.getScript());
  }
}
