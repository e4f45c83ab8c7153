package com.quabevel.core.assistantai.infrastructure.rendering;

import com.quabevel.core.assistantai.core.rendering.BlockSpec;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * One data-table event. A table opens with its {@link DataHeader}, every row is {@link Data} under
 * it, and a {@link DataFooter} closes it — so one stream can carry several tables, and a bare header
 * can carry no rows at all.
 */
public sealed interface DataRow permits DataRow.DataHeader, DataRow.Data, DataRow.DataFooter {

    /** Always an object; these fields serialize as JSON attributes. */
    record DataHeader(String id, List<Column> columns, BlockSpec spec, State state) implements DataRow {

        /** An answered header — its data follows. */
        public DataHeader(String id, List<Column> columns, BlockSpec spec) {
            // Headers built without a state default to ANSWERED.
            this(id, columns, spec, State.ANSWERED);
        }
    }

    /** Where the answer stands. */
    enum State {
        /** Queued, work not started. */
        PLANNED,
        /** Work in progress. */
        RUNNING,
        /** The answer is here: columns, rows, and a footer follow. */
        ANSWERED,
        /** A standing failure: the message follows instead of data. */
        FAILED
    }

    /** One data row's values. */
    record Data(List<String> values) implements DataRow {}

    /** Always an object — footer fields always serialize as JSON attributes, never positionally. */
    record DataFooter(@Nullable Long totalRows, @Nullable Long durationMs, @Nullable Boolean dataTruncated) implements DataRow {
        /**
         * With every field absent, the footer line serializes only tokenOverflow.
         */
        public static final DataFooter NONE = new DataFooter(null, null, null);
    }

    /**
     * A column as a connector reported it: its name and the connector's own type name.
     */
    record Column(String name, String type) {

        /** Matches a declared precision and scale, such as {@code (10, 2)}. */
        private static final Pattern PRECISION_AND_SCALE = Pattern.compile("\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)");

        /**
         * Maps a connector type name to its canonical family; unknown or missing types map to
         * {@code STRING}.
         *
         * @param type the connector's type name, exactly as it reports it
         * @return the canonical family name
         */
        public static String canonicalize(@Nullable String type) {
            if (type == null) {
                return "STRING";
            }
            // Precision and arguments are cut off before matching. Example: "numeric(10, 2)"
            // matches as NUMERIC and gives DECIMAL, while "varchar(20)" gives STRING.
            return switch (baseType(type)) {
                case "BOOL", "BOOLEAN", "BIT" -> "BOOLEAN";
                case "UINT8", "INT8", "UINT16", "INT16", "UINT32", "INT32", "UINT64", "INT64",
                        "NUMBER", "INT", "INT2", "INT4", "TINYINT", "SMALLINT", "INTEGER",
                        "BIGINT", "SERIAL", "BIGSERIAL" -> "NUMBER";
                case "FLOAT16", "FLOAT32", "FLOAT64", "FLOAT", "FLOAT4", "FLOAT8", "REAL",
                        "DOUBLE", "DOUBLE PRECISION" -> "FLOAT";
                case "DECIMAL", "NUMERIC", "MONEY" -> "DECIMAL";
                case "DATE" -> "DATE";
                // Multi-word names match only with single inner spaces, because the base type is
                // trimmed at its ends only.
                case "TIMESTAMPTZ", "TIMESTAMP WITH TIME ZONE" -> "TIMESTAMPTZ";
                case "TIMESTAMP", "DATETIME", "TIMESTAMP WITHOUT TIME ZONE" -> "TIMESTAMP";
                case "TIME" -> "TIME";
                default -> "STRING";
            };
        }

        /**
         * A declared precision and scale, written as {@code (p,s)} in the type name.
         *
         * @return {@code [precision, scale]}, or {@code null} when the type declares none
         */
        @Nullable
        public static int[] precisionAndScale(@Nullable String type) {
            if (type == null) {
                return null;
            }
            // The first "(p, s)" anywhere in the name wins. Example: "numeric( 10 , 2 )" gives
            // [10, 2], while "DECIMAL(10)" gives null because it has no scale.
            var matcher = PRECISION_AND_SCALE.matcher(type);
            return matcher.find()
                    ? new int[]{Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))}
                    : null;
        }

        private static String baseType(String type) {
            // A fixed locale keeps upper-casing independent of the JVM default locale, where a
            // Turkish default would turn "int" into a dotted capital I.
            var upper = type.toUpperCase(Locale.ENGLISH).trim();
            int open = upper.indexOf('(');
            return open == -1 ? upper : upper.substring(0, open).trim();
        }

        /**
         * Whether the column's canonical family is numeric: NUMBER, FLOAT, or DECIMAL.
         *
         * @return {@code true} when the column's family is numeric
         */
        public boolean isNumeric() {
            // A null type canonicalizes to STRING, so it is never numeric.
            String canonical = Column.canonicalize(type);
            return "NUMBER".equals(canonical) || "FLOAT".equals(canonical) || "DECIMAL".equals(canonical);
        }
    }
}
