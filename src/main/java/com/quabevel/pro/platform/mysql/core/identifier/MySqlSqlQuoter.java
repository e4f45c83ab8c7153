/*
 * Applies MySQL identifier rules for quoting, case and characters, driven by two server settings.
 * fromConnection reads lower_case_table_names and sql_mode in one query. The first setting becomes
 * the case sensitivity passed to the base quoter, and the second decides whether double quotes
 * also delimit identifiers. The backtick stays the primary quote: isIdentifierQuoted and
 * unquoteIdentifierIfQuoted accept double quotes only when ansiQuotes is set. Every public and
 * protected constructor chains to the private one, which is where the fields are set.
 */
package com.quabevel.pro.platform.mysql.core.identifier;

import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.platform.api.infrastructure.reader.ProviderResultRowUtil;
import com.quabevel.pro.platform.commonapi.identifier.AbstractSqlQuoter;
import com.quabevel.pro.platform.commonapi.model.CaseSensitivity;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlKeywordProvider;
import com.quabevel.pro.platform.gsqlwrapper.api.GSqlKeywordProvider;
import com.quabevel.pro.platform.gsqlwrapper.api.PlatformDb;
import com.quabevel.pro.platform.mysql.core.model.property.MySqlLowerCaseTableNames;
import com.quabevel.pro.platform.mysql.core.sql.MySqlSqlMode;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

public class MySqlSqlQuoter extends AbstractSqlQuoter {

    public static final String QUOTE_STRING = "`";
    public static final String ANSI_QUOTES_QUOTE_STRING = "\"";
    public static final SqlKeywordProvider SQL_KEYWORD_PROVIDER = new GSqlKeywordProvider(PlatformDb.MYSQL, "com/quabevel/pro/platform/mysql");
    private static final String SERVER_STATE_QUERY = """
        SELECT @@GLOBAL.lower_case_table_names AS lower_case_table_names, @@SESSION.sql_mode AS sql_mode""";

    private final MySqlLowerCaseTableNames lowerCaseTableNames;
    private final Set<MySqlSqlMode> sqlModes;
    private final boolean ansiQuotes;

    public MySqlSqlQuoter() {
        this(MySqlLowerCaseTableNames.CASE_SENSITIVE);
    }

    public MySqlSqlQuoter(MySqlLowerCaseTableNames lowerCaseTableNames) {
        this(lowerCaseTableNames, Set.of());
    }

    public MySqlSqlQuoter(MySqlLowerCaseTableNames lowerCaseTableNames, Set<MySqlSqlMode> sqlModes) {
        // ANSI_QUOTES and ANSI both turn on double-quote handling.
        this(lowerCaseTableNames, sqlModes, hasAnsiQuotes(sqlModes));
    }

    protected MySqlSqlQuoter(MySqlLowerCaseTableNames lowerCaseTableNames, boolean ansiQuotes) {
        // This constructor takes the flag directly and keeps an empty mode set, so getSqlModes can
        // be empty while isAnsiQuotes is true.
        this(lowerCaseTableNames, Set.of(), ansiQuotes);
    }

    private MySqlSqlQuoter(MySqlLowerCaseTableNames lowerCaseTableNames, Set<MySqlSqlMode> sqlModes, boolean ansiQuotes) {
        super(
            toCaseSensitivity(lowerCaseTableNames),
            toCaseSensitivity(lowerCaseTableNames),
            QUOTE_STRING,
            SQL_KEYWORD_PROVIDER
        );
        this.lowerCaseTableNames = lowerCaseTableNames;
        // Set.copyOf gives an immutable copy, so the caller's set cannot change the quoter later.
        this.sqlModes = Set.copyOf(sqlModes);
        this.ansiQuotes = ansiQuotes;
    }

    public static MySqlSqlQuoter fromConnection(DataProvider dataProvider) {
        // This throws unless the query yields exactly one row.
        var row = dataProvider.getSingleRowOrThrow(SERVER_STATE_QUERY, null);
        return new MySqlSqlQuoter(
            MySqlLowerCaseTableNames.fromCodeOrThrow(ProviderResultRowUtil.readIntOrThrow(row, "lower_case_table_names")),
            parseSqlModes((String) row.getByName("sql_mode"))
        );
    }

    private static CaseSensitivity toCaseSensitivity(MySqlLowerCaseTableNames lowerCaseTableNames) {
        // The switch covers every enum constant, so adding a constant fails compilation until it
        // is mapped here.
        return switch (lowerCaseTableNames) {
            case CASE_SENSITIVE -> CaseSensitivity.CASE_SENSITIVE;
            case LOWERCASE -> CaseSensitivity.LOWER_CASE;
            case CASE_INSENSITIVE -> CaseSensitivity.CASE_INSENSITIVE;
        };
    }

    public static String unquoteMySqlIdentifierIfQuoted(String name) {
        // This accepts backticks only, whatever the SQL mode.
        return unquoteIdentifierIfQuoted(name, QUOTE_STRING);
    }

    @Override
    public boolean isIdentifierQuoted(String name) {
        return super.isIdentifierQuoted(name) || isAnsiQuotesQuoted(name);
    }

    @Override
    public String unquoteIdentifierIfQuoted(String name) {
        // A backtick-quoted name takes precedence. The double quote is stripped only when the name
        // is not backtick-quoted and ANSI quotes are on; for example, "a" in double quotes becomes
        // a in that mode and is left to the base class otherwise.
        if (!super.isIdentifierQuoted(name) && isAnsiQuotesQuoted(name)) {
            return unquoteIdentifierIfQuoted(name, ANSI_QUOTES_QUOTE_STRING);
        }
        return super.unquoteIdentifierIfQuoted(name);
    }

    private boolean isAnsiQuotesQuoted(String name) {
        return isAnsiQuotes() && isIdentifierQuoted(name, ANSI_QUOTES_QUOTE_STRING);
    }

    private static boolean hasAnsiQuotes(Set<MySqlSqlMode> sqlModes) {
        return sqlModes.contains(MySqlSqlMode.ANSI_QUOTES) || sqlModes.contains(MySqlSqlMode.ANSI);
    }

    /**
     * Entries are split on commas, trimmed and upper-cased before matching, and unknown names are
     * ignored. For example, " ansi_quotes ,FOO" gives {ANSI_QUOTES} when FOO is not a constant.
     */
    private static Set<MySqlSqlMode> parseSqlModes(String sqlMode) {
        if (CommonStringUtils.isBlank(sqlMode)) {
            return Set.of();
        }

        EnumSet<MySqlSqlMode> result = EnumSet.noneOf(MySqlSqlMode.class);
        for (String mode : sqlMode.split(",")) {
            String name = mode.trim().toUpperCase(Locale.ENGLISH);
            for (MySqlSqlMode known : MySqlSqlMode.values()) {
                if (known.name().equals(name)) {
                    result.add(known);
                }
            }
        }
        return result;
    }

    @Override
    protected boolean isExtraRegularIdentifier(char character, boolean isFirst) {
        // isFirst is ignored, so '_' and '$' are accepted in any position, including the first
        // character.
        return character == '_' || character == '$';
    }

    @Override
    protected boolean isUpperCaseLetter(Character character) {
        return isAlphabetic(character) && Character.isUpperCase(character);
    }

    @Override
    protected boolean isLowerCaseLetter(Character character) {
        return isAlphabetic(character) && Character.isLowerCase(character);
    }

    @Override
    protected boolean isAlphabetic(Character character) {
        // Character.isLetter accepts any Unicode letter, not only ASCII.
        return Character.isLetter(character);
    }

    public MySqlLowerCaseTableNames getLowerCaseTableNames() {
        return lowerCaseTableNames;
    }

    public Set<MySqlSqlMode> getSqlModes() {
        return sqlModes;
    }

    public boolean isAnsiQuotes() {
        return ansiQuotes;
    }
}
