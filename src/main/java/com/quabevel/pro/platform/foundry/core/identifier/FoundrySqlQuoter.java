package com.quabevel.pro.platform.foundry.core.identifier;

import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.identifier.AbstractSqlQuoter;
import com.quabevel.pro.platform.commonapi.model.CaseSensitivity;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlKeywordProvider;
import com.quabevel.pro.platform.foundry.core.connection.FoundryConnectionType;
import com.quabevel.pro.platform.foundry.core.connection.info.FoundryJdbcConnectionInfo;
import com.quabevel.pro.platform.gsqlwrapper.api.GSqlKeywordProvider;
import com.quabevel.pro.platform.gsqlwrapper.api.PlatformDb;

/**
 * Quoter that produces the quote structures the Foundry SQL dialect supports. The quote style depends on the
 * connection and, for Datasets, the dialect.
 */
public class FoundrySqlQuoter extends AbstractSqlQuoter {

    /** A Foundry SQL identifier quoted with back-tick quotes. */
    public static final String BACKTICK_QUOTE_STRING = "`";

    /**
     * A Foundry SQL identifier quoted with double quotes, used for the Datasets ANSI and ODBC dialects.
     */
    public static final String DOUBLE_QUOTE_STRING = "\"";

    /**
     * An absent dialect falls back to SPARK, which always leads to back-tick quoting.
     */
    private static final String DEFAULT_DIALECT = "SPARK";

    /**
     * Keyword provider based on Foundry gSql keywords.
     */
    public static final SqlKeywordProvider SQL_KEYWORD_PROVIDER =
            new GSqlKeywordProvider(PlatformDb.FOUNDRY, "com/quabevel/pro/platform/foundry");

    /**
     * Creates a case sensitive quoter using the given quote string, either {@code `} or {@code "}.
     *
     * @param quoteString the quote string.
     */
    public FoundrySqlQuoter(String quoteString) {
        super(CaseSensitivity.CASE_SENSITIVE,
                CaseSensitivity.CASE_SENSITIVE,
                quoteString,
                SQL_KEYWORD_PROVIDER);
    }

    /**
     * @param connectionType a Foundry connection type (FLIGHT_SQL or DATASETS).
     * @param dialect the dialect.
     * @return a quoter for the given connection and dialect.
     */
    public static FoundrySqlQuoter forConnection(FoundryConnectionType connectionType, String dialect) {
        return new FoundrySqlQuoter(quoteStringFor(connectionType, dialect));
    }

    /**
     * @param connectionParameters the connection parameters carrying the connection type and the
     *         dialect (defaulting to {@code SPARK}).
     * @return a quoter for the connection described by the parameters.
     */
    public static FoundrySqlQuoter forConnectionParameters(ConnectionParameters connectionParameters) {
        // An absent dialect parameter means SPARK, and an absent connection type means FLIGHT_SQL.
        final String dialect = connectionParameters.getStringValue(FoundryJdbcConnectionInfo.INFO_PARAMETER_DIALECT)
                .orElse(DEFAULT_DIALECT);
        return forConnection(connectionTypeOf(connectionParameters), dialect);
    }

    public static String quoteStringFor(FoundryConnectionType connectionType, String dialect) {
        // Double quotes are chosen only when both conditions hold: a DATASETS connection and an
        // ANSI or ODBC dialect, compared ignoring case. FLIGHT_SQL always uses back-ticks, and a
        // null dialect also gives back-ticks.
        return (connectionType == FoundryConnectionType.DATASETS) && isDoubleQuoteDialect(dialect)
                ? DOUBLE_QUOTE_STRING
                : BACKTICK_QUOTE_STRING;
    }

    /**
     * @return unquoted value if it was quoted with a supported Foundry quote character, unchanged otherwise.
     */
    public static String unquoteFoundryIdentifierIfQuoted(String name) {
        // When the name is not back-tick quoted, it goes through double-quote unquoting, which
        // leaves unquoted names unchanged. Both quote styles are accepted whatever the connection.
        return isIdentifierQuoted(name, BACKTICK_QUOTE_STRING)
                ? unquoteIdentifierIfQuoted(name, BACKTICK_QUOTE_STRING)
                : unquoteIdentifierIfQuoted(name, DOUBLE_QUOTE_STRING);
    }

    // The ANSI and ODBC dialects quote identifiers with double quotes; other dialects use back-ticks.
    private static boolean isDoubleQuoteDialect(String dialect) {
        return "ANSI".equalsIgnoreCase(dialect) || "ODBC".equalsIgnoreCase(dialect);
    }

    private static FoundryConnectionType connectionTypeOf(ConnectionParameters connectionParameters) {
        // A missing or unrecognized connection type falls back to FLIGHT_SQL. The match against
        // DATASETS is case sensitive.
        final String id = connectionParameters
                .getStringValue(FoundryJdbcConnectionInfo.INFO_PARAMETER_CONNECTION_TYPE)
                .orElse(FoundryConnectionType.FLIGHT_SQL.name());
        return FoundryConnectionType.DATASETS.name().equals(id)
                ? FoundryConnectionType.DATASETS
                : FoundryConnectionType.FLIGHT_SQL;
    }

    @Override
    protected boolean isExtraRegularIdentifier(char character, boolean isFirst) {
        // isFirst is ignored, so underscore counts as a regular identifier character at any
        // position, including the first.
        return character == '_';
    }
}
