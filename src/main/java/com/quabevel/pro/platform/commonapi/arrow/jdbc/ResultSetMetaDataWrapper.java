/*
 * Forwards every ResultSetMetaData call unchanged to a wrapped instance, so classes in this
 * package can subclass it and override only the answers they alter. Column arguments pass through
 * as the caller gave them, 1-based as JDBC defines. Any SQLException comes straight from the
 * wrapped object.
 */
package com.quabevel.pro.platform.commonapi.arrow.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/** Result set metadata that passes every call to another one; subclasses change the calls they need to. */
class ResultSetMetaDataWrapper implements ResultSetMetaData {
    /**
     * The wrapped metadata; it is protected so that a subclass changing one answer can still read
     * the original.
     */
    protected final ResultSetMetaData delegate;

    /**
     * Package-private, so only this package builds wrappers. The delegate is not checked, so a
     * null one fails at the first forwarded call.
     */
    ResultSetMetaDataWrapper(final ResultSetMetaData delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getCatalogName(int p0) throws SQLException {
        return delegate.getCatalogName(p0);
    }

    @Override
    public String getColumnClassName(int p0) throws SQLException {
        return delegate.getColumnClassName(p0);
    }

    @Override
    public int getColumnCount() throws SQLException {
        // A subclass that hides or adds columns has to override this together with the per-column
        // getters, or counts and indexes disagree.
        return delegate.getColumnCount();
    }

    @Override
    public int getColumnDisplaySize(int p0) throws SQLException {
        return delegate.getColumnDisplaySize(p0);
    }

    @Override
    public String getColumnLabel(int p0) throws SQLException {
        // Label and name are forwarded separately, so a subclass that renames a column must
        // override whichever one its callers read.
        return delegate.getColumnLabel(p0);
    }

    @Override
    public String getColumnName(int p0) throws SQLException {
        return delegate.getColumnName(p0);
    }

    @Override
    public int getColumnType(int p0) throws SQLException {
        // The type code and the type name are separate calls; overriding one without the other
        // lets them disagree.
        return delegate.getColumnType(p0);
    }

    @Override
    public String getColumnTypeName(int p0) throws SQLException {
        return delegate.getColumnTypeName(p0);
    }

    @Override
    public int getPrecision(int p0) throws SQLException {
        return delegate.getPrecision(p0);
    }

    @Override
    public int getScale(int p0) throws SQLException {
        return delegate.getScale(p0);
    }

    @Override
    public String getSchemaName(int p0) throws SQLException {
        return delegate.getSchemaName(p0);
    }

    @Override
    public String getTableName(int p0) throws SQLException {
        return delegate.getTableName(p0);
    }

    @Override
    public boolean isAutoIncrement(int p0) throws SQLException {
        return delegate.isAutoIncrement(p0);
    }

    @Override
    public boolean isCaseSensitive(int p0) throws SQLException {
        return delegate.isCaseSensitive(p0);
    }

    @Override
    public boolean isCurrency(int p0) throws SQLException {
        return delegate.isCurrency(p0);
    }

    @Override
    public boolean isDefinitelyWritable(int p0) throws SQLException {
        return delegate.isDefinitelyWritable(p0);
    }

    @Override
    public int isNullable(int p0) throws SQLException {
        return delegate.isNullable(p0);
    }

    @Override
    public boolean isReadOnly(int p0) throws SQLException {
        return delegate.isReadOnly(p0);
    }

    @Override
    public boolean isSearchable(int p0) throws SQLException {
        return delegate.isSearchable(p0);
    }

    @Override
    public boolean isSigned(int p0) throws SQLException {
        return delegate.isSigned(p0);
    }

    @Override
    public boolean isWrapperFor(Class<?> p0) throws SQLException {
        // Asks the delegate only, so the answer is about the wrapped class and its interfaces, not
        // about the wrapper type.
        return delegate.isWrapperFor(p0);
    }

    @Override
    public boolean isWritable(int p0) throws SQLException {
        return delegate.isWritable(p0);
    }

    @Override
    public <T> T unwrap(Class<T> p0) throws SQLException {
        // Unwrapping also goes past the wrapper to the delegate.
        return delegate.unwrap(p0);
    }
}
