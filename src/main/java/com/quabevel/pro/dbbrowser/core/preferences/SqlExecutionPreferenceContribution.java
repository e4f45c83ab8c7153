/*
 * Declares the query execution preference schemas and hands all of them to the preference system
 * through contribute. They cover the row limit, where a user value is paired with a system-scope
 * override passed to it as an argument, the parameter parsing style, and number formatting:
 * decimal alignment, padding, thousands and decimal delimiters, and their use on export. Each
 * schema is a static constant, and static initializers run in the order they appear, so the
 * override is declared before the user row limit that refers to it. The override's validator
 * starts at 1, while the user value starts at 0, the value its description calls no limit.
 */
package com.quabevel.pro.dbbrowser.core.preferences;

import static com.quabevel.pro.preference.api.enums.PreferenceSchemaOption.NON_OVERRIDABLE_IN_TAB;
import static com.quabevel.pro.preference.api.enums.PreferenceSchemaOption.OVERRIDABLE_IN_TAB;
import static com.quabevel.pro.preference.api.enums.PreferenceScope.SYSTEM;
import static com.quabevel.pro.preference.api.enums.PreferenceScope.USER;

import com.quabevel.lexer.api.enums.ParameterParsing;
import com.quabevel.pro.preference.api.PreferenceContribution;
import com.quabevel.pro.preference.api.conditions.FieldCondition;
import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;
import com.quabevel.pro.preference.api.schemas.BooleanPreferenceSchema;
import com.quabevel.pro.preference.api.schemas.IntegerPreferenceSchema;
import com.quabevel.pro.preference.api.schemas.StringPreferenceSchemaWithOptions;
import com.quabevel.pro.preference.core.service.value.validation.IntegerValueLimitValidator;

import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * This class contains user preference schemes for SQL Execution.
 *
 */
public class SqlExecutionPreferenceContribution implements PreferenceContribution {

    /**
     * Every schema in this class shares this group label and this key prefix.
     */
    private static final String GROUP = "Query Execution";
    private static final String PREFIX = "query-execution";
    /**
     * The delimiter options use the same character as stored key and as shown label, so each KEY
     * constant equals its VALUE constant; the KEY names are used where a map key is meant and the
     * VALUE names where a label or default is meant.
     */
    private static final String COMMA_VALUE = ",";
    private static final String PERIOD_VALUE = ".";
    private static final String COMMA_KEY = COMMA_VALUE;
    private static final String PERIOD_KEY = PERIOD_VALUE;

    //////////////////////////////////////////////////////////////////////////////////
    // MAX_ROW_COUNT_PREFERENCE_OVERRIDE
    //////////////////////////////////////////////////////////////////////////////////

    public static final IntegerPreferenceSchema MAX_ROW_COUNT_PREFERENCE_OVERRIDE =
        new IntegerPreferenceSchema(
            PREFIX,
            "max-row-count-in-result-override",
            0,
            "Limit rows number to",
            GROUP,
            null,
            1000,
            EnumSet.of(NON_OVERRIDABLE_IN_TAB),
            "Users will not be able to set the row limit different from this value",
            null,
            SYSTEM,
            null,
            new IntegerValueLimitValidator(1, Integer.MAX_VALUE - 1));

    //////////////////////////////////////////////////////////////////////////////////
    // MAX_ROW_COUNT_PREFERENCE
    /////////////////////////////////////////////////////////////////////////////////

    public static final IntegerPreferenceSchema MAX_ROW_COUNT_PREFERENCE =
            new IntegerPreferenceSchema(
                PREFIX,
                "max-row-count-in-result",
                0,
                "Row count limit",
                GROUP,
                null,
                1000,
                EnumSet.of(OVERRIDABLE_IN_TAB),
                "Zero means no limit",
                null,
                USER,
                MAX_ROW_COUNT_PREFERENCE_OVERRIDE,
                new IntegerValueLimitValidator(0, Integer.MAX_VALUE - 1));

    //////////////////////////////////////////////////////////////////////////////////
    // PARSE_PARAMS_PREFERENCE
    /////////////////////////////////////////////////////////////////////////////////

    public static final String SKIP_PARAMETER_PARSING = "Skip parsing";
    /**
     * Labels shown for the parsing options; the stored values are ParameterParsing enum names, not
     * these strings.
     */
    public static final String REGULAR_PARAMETER_PARSING = "$<name>";
    public static final String ALTERNATIVE_PARAMETER_PARSING = "$$<name>";

    /**
     * Blank final assigned once in the static block below; it stays null until that block has run.
     */
    public static final StringPreferenceSchemaWithOptions PARSE_PARAMETERS_PREFERENCE;

    static {
        // A LinkedHashMap keeps insertion order, so the options iterate in the order of the puts
        // below, with enum names as keys and display labels as values.
        final LinkedHashMap<String, String> optionValues = new LinkedHashMap<>();
        // Both skip variants map to the same label, so two options read Skip parsing while their
        // stored values differ.
        optionValues.put(ParameterParsing.SKIP_REGULAR.name(), SKIP_PARAMETER_PARSING);
        optionValues.put(ParameterParsing.SKIP_ALTERNATIVE.name(), SKIP_PARAMETER_PARSING);
        optionValues.put(ParameterParsing.REGULAR.name(), REGULAR_PARAMETER_PARSING);
        optionValues.put(ParameterParsing.ALTERNATIVE.name(), ALTERNATIVE_PARAMETER_PARSING);

        // The default is the REGULAR enum name, which is one of the map's keys; the schema is user
        // scoped and may be overridden per tab.
        PARSE_PARAMETERS_PREFERENCE = new StringPreferenceSchemaWithOptions(
                PREFIX,
                "parse-parameters-choice",
                1,
                "Parse parameters as:",
                GROUP,
                null,
                ParameterParsing.REGULAR.name(),
                EnumSet.of(OVERRIDABLE_IN_TAB),
                "Parameters are added to a query as",
                null,
                USER,
                null,
                optionValues);
    }

    //////////////////////////////////////////////////////////////////////////////////
    // ALIGN_DECIMAL_SEPARATORS and PAD_FRACTIONAL_NUMBERS_WITH_SPACES
    /////////////////////////////////////////////////////////////////////////////////

    public static final BooleanPreferenceSchema ALIGN_DECIMAL_SEPARATORS =
        new BooleanPreferenceSchema(
            PREFIX,
            "number-format-align-decimal-separators",
            2,
            "Align decimal separators",
            GROUP,
            null,
            true,
            EnumSet.of(OVERRIDABLE_IN_TAB),
            "Decimal places are padded with zeros or spaces to align vertically decimal separators of all the column values",
            null,
            USER,
            null);

    /**
     * Its condition points to ALIGN_DECIMAL_SEPARATORS through that schema's id, so that constant
     * must stay declared above; if it were still null here, getId would throw a
     * NullPointerException and the class would fail to initialize.
     */
    public static final BooleanPreferenceSchema PAD_FRACTIONAL_NUMBERS_WITH_SPACES =
        new BooleanPreferenceSchema(
            PREFIX,
            "number-format-pad-fractional-numbers-with-spaces",
            3,
            "Pad fractional numbers with spaces",
            GROUP,
            null,
            false,
            EnumSet.of(OVERRIDABLE_IN_TAB),
            "Use spaces on aligning decimal separators. If it is off (default) zeros are used.",
            new FieldCondition(ALIGN_DECIMAL_SEPARATORS.getId()),
            USER,
            null
        );

    //////////////////////////////////////////////////////////////////////////////////
    // SEPARATE_THOUSANDS_WITH_CONFIGURABLE_DELIMITER
    //////////////////////////////////////////////////////////////////////////////////

    public static final StringPreferenceSchemaWithOptions SEPARATE_THOUSANDS_WITH_CONFIGURABLE_DELIMITER;
    static {
        // Keys are the stored delimiter strings and values are the labels; insertion order puts
        // None first.
        final LinkedHashMap<String, String> options = new LinkedHashMap<>();
        // None is stored as the four-character string null, not as a Java null reference.
        options.put("null", "None");
        // A single space is also the schema's default below, so an unset preference selects the
        // Space option.
        options.put(" ", "Space");
        options.put(COMMA_KEY, COMMA_VALUE);
        options.put(PERIOD_KEY, PERIOD_VALUE);

        // User scoped but not overridable in a tab, unlike the parsing option above.
        SEPARATE_THOUSANDS_WITH_CONFIGURABLE_DELIMITER = new StringPreferenceSchemaWithOptions(
                PREFIX,
                "number-format-separate-thousands-with-configurable-delimiter",
                4,
                "Thousands delimiter",
                GROUP,
                null,
                " ",
                EnumSet.of(NON_OVERRIDABLE_IN_TAB),
                "Delimiter to use to separate groups of thousands",
                null,
                USER,
                null,
                options);
    }

    //////////////////////////////////////////////////////////////////////////////////
    // SEPARATE_DECIMALS_WITH_CONFIGURABLE_DELIMITER
    //////////////////////////////////////////////////////////////////////////////////
    public static final StringPreferenceSchemaWithOptions SEPARATE_DECIMALS_WITH_CONFIGURABLE_DELIMITER;
    static {
        // Only comma and period are offered as radix characters; with no None entry, some decimal
        // delimiter is always selected.
        final LinkedHashMap<String, String> options = new LinkedHashMap<>();
        options.put(COMMA_KEY, COMMA_VALUE);
        options.put(PERIOD_KEY, PERIOD_VALUE);

        // The default PERIOD_VALUE equals PERIOD_KEY, so it matches an existing option key.
        SEPARATE_DECIMALS_WITH_CONFIGURABLE_DELIMITER = new StringPreferenceSchemaWithOptions(
                PREFIX,
                "number-format-separate-decimals-with-configurable-delimiter",
                5,
                "Decimals delimiter",
                GROUP,
                null,
                PERIOD_VALUE,
                EnumSet.of(NON_OVERRIDABLE_IN_TAB),
                "Delimiter (radix character) to use to separate decimals",
                null,
                USER,
                null,
                options);
    }

    //////////////////////////////////////////////////////////////////////////////////
    // USE_NUMBER_DELIMITERS_PREFERENCE
    //////////////////////////////////////////////////////////////////////////////////

    private static final BooleanPreferenceSchema USE_NUMBER_DELIMITERS_PREFERENCE =
            new BooleanPreferenceSchema(
                    PREFIX,
                    "use-number-delimiters",
                    6,
                    "Use the specified delimiters when exporting to a file",
                    GROUP,
                    null,
                    false,
                    EnumSet.of(NON_OVERRIDABLE_IN_TAB),
                    "Specified thousands and decimals delimiters will be used for export",
                    null,
                    USER,
                    null
            );

    /**
     * Returns all eight schemas, including the private export flag, which is reachable only
     * through this list.
     */
    @Override
    public Collection<BasePreferenceSchema> contribute() {
        // List.of builds an unmodifiable list and throws on a null element; every constant is
        // assigned during static initialization, which finishes before any instance can call this.
        return List.of(
                MAX_ROW_COUNT_PREFERENCE,
                MAX_ROW_COUNT_PREFERENCE_OVERRIDE,
                PARSE_PARAMETERS_PREFERENCE,
                ALIGN_DECIMAL_SEPARATORS,
                PAD_FRACTIONAL_NUMBERS_WITH_SPACES,
                SEPARATE_THOUSANDS_WITH_CONFIGURABLE_DELIMITER,
                SEPARATE_DECIMALS_WITH_CONFIGURABLE_DELIMITER,
                USE_NUMBER_DELIMITERS_PREFERENCE
        );
    }
}
