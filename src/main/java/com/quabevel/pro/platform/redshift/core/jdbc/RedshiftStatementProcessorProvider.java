/*
 * Builds, for each JDBC statement, a BaseStatementProcessor that shares this provider's
 * SqlProcessor, uses a base SQL error processor and resolves column types with the Redshift
 * column-type processor. Rows are read by a BaseRowProcessor created per result from that result's
 * columns and options, and the value processor is chosen at that moment.
 */
package com.quabevel.pro.platform.redshift.core.jdbc;

import com.quabevel.pro.platform.commonapi.abort.AbortedSource;
import com.quabevel.pro.platform.commonapi.datatype.DataTypeParser;
import com.quabevel.pro.platform.commonapi.datatype.DataTypeUtils;
import com.quabevel.pro.platform.commonapi.query.execution.QueryExecutionOptions;
import com.quabevel.pro.platform.commonapi.query.execution.reader.AbstractValueProcessor;
import com.quabevel.pro.platform.commonapi.query.execution.reader.BaseRowProcessor;
import com.quabevel.pro.platform.commonapi.query.execution.reader.BaseSqlErrorProcessor;
import com.quabevel.pro.platform.commonapi.query.execution.reader.BaseStatementProcessor;
import com.quabevel.pro.platform.commonapi.query.execution.reader.StatementProcessor;
import com.quabevel.pro.platform.commonapi.query.execution.reader.StatementProcessorProvider;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;

import java.sql.Statement;

import javax.annotation.Nullable;

/**
 * Runs statements with the base processor; numbers and booleans are read by their canonical type, unless the
 * execution options bring their own value processor.
 */
public class RedshiftStatementProcessorProvider implements StatementProcessorProvider {
    private final SqlProcessor sqlProcessor;

    public RedshiftStatementProcessorProvider(SqlProcessor sqlProcessor) {
        this.sqlProcessor = sqlProcessor;
    }

    @Override
    public StatementProcessor get(Statement statement, QueryExecutionOptions options,
                                  @Nullable AbortedSource abortedSource) {
        // The factory reads the value processor from the options it is called with, not from the
        // options here; when none is set a new ValueProcessor is made each time, carrying the
        // values-as-string flag.
        return new BaseStatementProcessor(statement, sqlProcessor,
                (columns, execOptions) -> new BaseRowProcessor(columns, execOptions.getValueProcessor() != null
                        ? execOptions.getValueProcessor()
                        : new ValueProcessor(execOptions.isValuesAsString())),
                options, new BaseSqlErrorProcessor(), abortedSource,
                RedshiftOriginalColumnTypeProcessor.REDSHIFT_COLUMN_TYPE_PROCESSOR);
    }

    /**
     * Decides by canonical type name alone; the driver's original name is ignored, so two Redshift
     * types with the same canonical type are always read alike.
     */
    private static final class ValueProcessor extends AbstractValueProcessor {
        /**
         * The flag goes to the base unchanged.
         */
        private ValueProcessor(boolean valueAsString) {
            super(valueAsString);
        }

        @Override
        protected boolean isNumericDataType(String canonicalTypeName, String originalTypeName) {
            return DataTypeUtils.isNumeric(canonicalTypeName);
        }

        @Override
        protected boolean isBooleanDataType(String canonicalTypeName, String originalTypeName) {
            return DataTypeParser.isBoolean(canonicalTypeName);
        }
    }
}
