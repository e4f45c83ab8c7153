/*
 * Holds the JDBC metadata, the quoter and an optional abort source for subclasses to read with.
 * Subclasses call checkAborted between steps. They wrap each metadata call as logStart, then
 * either logFinish on success or logException on failure, passing on the OperationInfo that
 * logStart returned. That way one operation name and its start reach every log line.
 */
package com.quabevel.pro.platform.commonapi.metadatareader.jdbc.reader;

import com.quabevel.pro.common.utils.ExceptionUtils;
import com.quabevel.pro.common.utils.LoggingUtils;
import com.quabevel.pro.platform.commonapi.abort.AbortedSource;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.util.OperationInfo;

import java.sql.DatabaseMetaData;

import javax.annotation.Nullable;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of readers that read metadata through JDBC {@link DatabaseMetaData}, with abort checks and
 * logging of each metadata call.
 */
public class CommonJdbcMetadataReader {
    private static final Logger log = LoggerFactory.getLogger(CommonJdbcMetadataReader.class);

    @Getter
    private final DatabaseMetaData metadata;
    @Getter
    private final SqlQuoter quoter;
    /**
     * Null means the reader cannot be aborted, and checkAborted does nothing.
     */
    @Nullable
    private final AbortedSource abortedSource;

    public CommonJdbcMetadataReader(DatabaseMetaData metadata, SqlQuoter quoter, @Nullable AbortedSource abortedSource) {
        this.metadata = metadata;
        this.quoter = quoter;
        this.abortedSource = abortedSource;
    }

    protected void checkAborted() {
        if (abortedSource != null) {
            // The source decides what aborting does; each call here is a point where reading may
            // stop.
            abortedSource.checkAborted();
        }
    }

    /**
     * The operation is logged at debug level as it starts.
     */
    protected OperationInfo logStart(String operation) {
        log.debug(operation);
        return new OperationInfo(operation);
    }

    protected void logFinish(OperationInfo operationInfo) {
        LoggingUtils.logSuccess(log, operationInfo.getOperation(), operationInfo.getStart());
    }

    protected void logException(OperationInfo operationInfo, Exception e) {
        ExceptionUtils.logException(log, e, operationInfo.getOperation(), operationInfo.getStart());
    }
}
