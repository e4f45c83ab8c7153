/*
 * Forwards every ResultSet call unchanged to a wrapped result set. Subclasses in this package can
 * override just the calls whose results they change, while cursor movement, reading, updating and
 * closing keep the wrapped set's behaviour. All state lives in the delegate: cursor position,
 * current row, warnings, fetch settings and the last-read null flag, so wrapper and delegate
 * always agree on it. Calls reach the delegate in the caller's order, and any SQLException passes
 * through unchanged.
 */
package com.quabevel.pro.platform.commonapi.arrow.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/** A result set that passes every call to another one; subclasses change the calls they need to. */
class ResultSetWrapper implements ResultSet {
    /**
     * The wrapped result set, which owns all cursor and row state; it is protected so that an
     * overriding subclass can still read the original values.
     */
    protected final ResultSet delegate;

    /**
     * Package-private; the delegate is not checked, so a null one fails at the first forwarded
     * call rather than here.
     */
    ResultSetWrapper(final ResultSet delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean absolute(int p0) throws SQLException {
        // The cursor move is made on the delegate. Per JDBC, a positive row counts from the start
        // and a negative one from the end, and the result tells whether the cursor landed on a
        // row.
        return delegate.absolute(p0);
    }

    @Override
    public void afterLast() throws SQLException {
        // Positioning calls such as this one, beforeFirst, first and last need a scrollable
        // delegate. A forward-only one throws SQLException, which passes through here.
        delegate.afterLast();
    }

    @Override
    public void beforeFirst() throws SQLException {
        delegate.beforeFirst();
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        // Discards pending update changes on the delegate's current row; it has effect only before
        // updateRow.
        delegate.cancelRowUpdates();
    }

    @Override
    public void clearWarnings() throws SQLException {
        delegate.clearWarnings();
    }

    @Override
    public void close() throws SQLException {
        // Closing the wrapper closes the delegate, and the wrapper holds nothing else, so this is
        // all the cleanup it does.
        delegate.close();
    }

    @Override
    public void deleteRow() throws SQLException {
        // Removes the delegate's current row from the database; it needs an updatable delegate.
        delegate.deleteRow();
    }

    @Override
    public int findColumn(String p0) throws SQLException {
        // Resolves labels against the delegate's own columns. The label-based getters here also
        // pass the label straight to the delegate, not through this method.
        return delegate.findColumn(p0);
    }

    @Override
    public boolean first() throws SQLException {
        return delegate.first();
    }

    @Override
    public Array getArray(String p0) throws SQLException {
        // Each getter comes in a label form and a 1-based index form, and each is forwarded
        // separately. A subclass that changes a column's value must override both forms to keep
        // them consistent.
        return delegate.getArray(p0);
    }

    @Override
    public Array getArray(int p0) throws SQLException {
        return delegate.getArray(p0);
    }

    @Override
    public InputStream getAsciiStream(String p0) throws SQLException {
        return delegate.getAsciiStream(p0);
    }

    @Override
    public InputStream getAsciiStream(int p0) throws SQLException {
        return delegate.getAsciiStream(p0);
    }

    @Deprecated
    @Override
    public BigDecimal getBigDecimal(String p0, int p1) throws SQLException {
        // The deprecated JDBC form takes a scale as its second argument; it is forwarded as it is,
        // so the delegate applies that scale.
        return delegate.getBigDecimal(p0, p1);
    }

    @Override
    public BigDecimal getBigDecimal(String p0) throws SQLException {
        return delegate.getBigDecimal(p0);
    }

    @Deprecated
    @Override
    public BigDecimal getBigDecimal(int p0, int p1) throws SQLException {
        return delegate.getBigDecimal(p0, p1);
    }

    @Override
    public BigDecimal getBigDecimal(int p0) throws SQLException {
        return delegate.getBigDecimal(p0);
    }

    @Override
    public InputStream getBinaryStream(String p0) throws SQLException {
        // Streams come straight from the delegate. Per JDBC, a stream should be read fully before
        // the next getter or cursor move, which closes it.
        return delegate.getBinaryStream(p0);
    }

    @Override
    public InputStream getBinaryStream(int p0) throws SQLException {
        return delegate.getBinaryStream(p0);
    }

    @Override
    public Blob getBlob(String p0) throws SQLException {
        return delegate.getBlob(p0);
    }

    @Override
    public Blob getBlob(int p0) throws SQLException {
        return delegate.getBlob(p0);
    }

    @Override
    public boolean getBoolean(String p0) throws SQLException {
        return delegate.getBoolean(p0);
    }

    @Override
    public boolean getBoolean(int p0) throws SQLException {
        return delegate.getBoolean(p0);
    }

    @Override
    public byte getByte(String p0) throws SQLException {
        return delegate.getByte(p0);
    }

    @Override
    public byte getByte(int p0) throws SQLException {
        return delegate.getByte(p0);
    }

    @Override
    public byte[] getBytes(String p0) throws SQLException {
        return delegate.getBytes(p0);
    }

    @Override
    public byte[] getBytes(int p0) throws SQLException {
        return delegate.getBytes(p0);
    }

    @Override
    public Reader getCharacterStream(String p0) throws SQLException {
        return delegate.getCharacterStream(p0);
    }

    @Override
    public Reader getCharacterStream(int p0) throws SQLException {
        return delegate.getCharacterStream(p0);
    }

    @Override
    public Clob getClob(String p0) throws SQLException {
        return delegate.getClob(p0);
    }

    @Override
    public Clob getClob(int p0) throws SQLException {
        return delegate.getClob(p0);
    }

    @Override
    public int getConcurrency() throws SQLException {
        // Concurrency, holdability, type and fetch settings describe the delegate, since the
        // wrapper adds no buffering of its own.
        return delegate.getConcurrency();
    }

    @Override
    public String getCursorName() throws SQLException {
        return delegate.getCursorName();
    }

    @Override
    public Date getDate(String p0, Calendar p1) throws SQLException {
        // The Calendar forms let the delegate build the value in that calendar's time zone instead
        // of the JVM default.
        return delegate.getDate(p0, p1);
    }

    @Override
    public Date getDate(String p0) throws SQLException {
        return delegate.getDate(p0);
    }

    @Override
    public Date getDate(int p0, Calendar p1) throws SQLException {
        return delegate.getDate(p0, p1);
    }

    @Override
    public Date getDate(int p0) throws SQLException {
        return delegate.getDate(p0);
    }

    @Override
    public double getDouble(String p0) throws SQLException {
        return delegate.getDouble(p0);
    }

    @Override
    public double getDouble(int p0) throws SQLException {
        return delegate.getDouble(p0);
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return delegate.getFetchDirection();
    }

    @Override
    public int getFetchSize() throws SQLException {
        // Reports the delegate's hint, as set through setFetchSize.
        return delegate.getFetchSize();
    }

    @Override
    public float getFloat(String p0) throws SQLException {
        return delegate.getFloat(p0);
    }

    @Override
    public float getFloat(int p0) throws SQLException {
        return delegate.getFloat(p0);
    }

    @Override
    public int getHoldability() throws SQLException {
        return delegate.getHoldability();
    }

    @Override
    public int getInt(String p0) throws SQLException {
        return delegate.getInt(p0);
    }

    @Override
    public int getInt(int p0) throws SQLException {
        return delegate.getInt(p0);
    }

    @Override
    public long getLong(String p0) throws SQLException {
        return delegate.getLong(p0);
    }

    @Override
    public long getLong(int p0) throws SQLException {
        return delegate.getLong(p0);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // Returns the delegate's metadata unchanged. A subclass that alters columns has to
        // override this to keep the metadata in step, for example with a ResultSetMetaDataWrapper
        // subclass.
        return delegate.getMetaData();
    }

    @Override
    public Reader getNCharacterStream(String p0) throws SQLException {
        return delegate.getNCharacterStream(p0);
    }

    @Override
    public Reader getNCharacterStream(int p0) throws SQLException {
        return delegate.getNCharacterStream(p0);
    }

    @Override
    public NClob getNClob(String p0) throws SQLException {
        return delegate.getNClob(p0);
    }

    @Override
    public NClob getNClob(int p0) throws SQLException {
        return delegate.getNClob(p0);
    }

    @Override
    public String getNString(String p0) throws SQLException {
        return delegate.getNString(p0);
    }

    @Override
    public String getNString(int p0) throws SQLException {
        return delegate.getNString(p0);
    }

    @Override
    public <T> T getObject(String p0, Class<T> p1) throws SQLException {
        // The Class-typed getObject leaves the conversion to the delegate's driver.
        return delegate.getObject(p0, p1);
    }

    @Override
    public Object getObject(String p0, Map<String, Class<?>> p1) throws SQLException {
        // The type map, from SQL user-defined type names to Java classes, is handed to the
        // delegate unchanged.
        return delegate.getObject(p0, p1);
    }

    @Override
    public Object getObject(String p0) throws SQLException {
        return delegate.getObject(p0);
    }

    @Override
    public <T> T getObject(int p0, Class<T> p1) throws SQLException {
        return delegate.getObject(p0, p1);
    }

    @Override
    public Object getObject(int p0, Map<String, Class<?>> p1) throws SQLException {
        return delegate.getObject(p0, p1);
    }

    @Override
    public Object getObject(int p0) throws SQLException {
        return delegate.getObject(p0);
    }

    @Override
    public Ref getRef(String p0) throws SQLException {
        return delegate.getRef(p0);
    }

    @Override
    public Ref getRef(int p0) throws SQLException {
        return delegate.getRef(p0);
    }

    @Override
    public int getRow() throws SQLException {
        // The row number is the delegate's: 1-based, and 0 when there is no current row.
        return delegate.getRow();
    }

    @Override
    public RowId getRowId(String p0) throws SQLException {
        return delegate.getRowId(p0);
    }

    @Override
    public RowId getRowId(int p0) throws SQLException {
        return delegate.getRowId(p0);
    }

    @Override
    public SQLXML getSQLXML(String p0) throws SQLException {
        return delegate.getSQLXML(p0);
    }

    @Override
    public SQLXML getSQLXML(int p0) throws SQLException {
        return delegate.getSQLXML(p0);
    }

    @Override
    public short getShort(String p0) throws SQLException {
        return delegate.getShort(p0);
    }

    @Override
    public short getShort(int p0) throws SQLException {
        return delegate.getShort(p0);
    }

    @Override
    public Statement getStatement() throws SQLException {
        // Hands back the statement that produced the delegate, or null if the driver gives none.
        return delegate.getStatement();
    }

    @Override
    public String getString(String p0) throws SQLException {
        return delegate.getString(p0);
    }

    @Override
    public String getString(int p0) throws SQLException {
        return delegate.getString(p0);
    }

    @Override
    public Time getTime(String p0, Calendar p1) throws SQLException {
        return delegate.getTime(p0, p1);
    }

    @Override
    public Time getTime(String p0) throws SQLException {
        return delegate.getTime(p0);
    }

    @Override
    public Time getTime(int p0, Calendar p1) throws SQLException {
        return delegate.getTime(p0, p1);
    }

    @Override
    public Time getTime(int p0) throws SQLException {
        return delegate.getTime(p0);
    }

    @Override
    public Timestamp getTimestamp(String p0, Calendar p1) throws SQLException {
        return delegate.getTimestamp(p0, p1);
    }

    @Override
    public Timestamp getTimestamp(String p0) throws SQLException {
        return delegate.getTimestamp(p0);
    }

    @Override
    public Timestamp getTimestamp(int p0, Calendar p1) throws SQLException {
        return delegate.getTimestamp(p0, p1);
    }

    @Override
    public Timestamp getTimestamp(int p0) throws SQLException {
        return delegate.getTimestamp(p0);
    }

    @Override
    public int getType() throws SQLException {
        return delegate.getType();
    }

    @Override
    public URL getURL(String p0) throws SQLException {
        return delegate.getURL(p0);
    }

    @Override
    public URL getURL(int p0) throws SQLException {
        return delegate.getURL(p0);
    }

    @Deprecated
    @Override
    public InputStream getUnicodeStream(String p0) throws SQLException {
        // The deprecated unicode stream getter is still declared by ResultSet, so it is forwarded
        // like the rest.
        return delegate.getUnicodeStream(p0);
    }

    @Deprecated
    @Override
    public InputStream getUnicodeStream(int p0) throws SQLException {
        return delegate.getUnicodeStream(p0);
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        // Warnings build up on the delegate; clearWarnings clears the same chain.
        return delegate.getWarnings();
    }

    @Override
    public void insertRow() throws SQLException {
        // insertRow, updateRow, deleteRow and refreshRow act on the delegate's rows and need an
        // updatable delegate. insertRow also needs moveToInsertRow to have been called first.
        delegate.insertRow();
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        return delegate.isAfterLast();
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        return delegate.isBeforeFirst();
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Reports the delegate's state, which close also changes.
        return delegate.isClosed();
    }

    @Override
    public boolean isFirst() throws SQLException {
        return delegate.isFirst();
    }

    @Override
    public boolean isLast() throws SQLException {
        return delegate.isLast();
    }

    @Override
    public boolean isWrapperFor(Class<?> p0) throws SQLException {
        // Both wrapper checks ask the delegate only, so isWrapperFor and unwrap answer for the
        // wrapped set and its driver classes, never for this wrapper type.
        return delegate.isWrapperFor(p0);
    }

    @Override
    public boolean last() throws SQLException {
        return delegate.last();
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        delegate.moveToCurrentRow();
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        // Moves the delegate to its insert row, where update calls stage values for insertRow;
        // moveToCurrentRow returns to the row it left.
        delegate.moveToInsertRow();
    }

    @Override
    public boolean next() throws SQLException {
        // Advances the delegate by one row and returns false past the last row; no iteration state
        // is kept here.
        return delegate.next();
    }

    @Override
    public boolean previous() throws SQLException {
        return delegate.previous();
    }

    @Override
    public void refreshRow() throws SQLException {
        delegate.refreshRow();
    }

    @Override
    public boolean relative(int p0) throws SQLException {
        return delegate.relative(p0);
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        // The change-detection flags come from the delegate. Per JDBC they may stay false on
        // drivers that cannot see such changes.
        return delegate.rowDeleted();
    }

    @Override
    public boolean rowInserted() throws SQLException {
        return delegate.rowInserted();
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        return delegate.rowUpdated();
    }

    @Override
    public void setFetchDirection(int p0) throws SQLException {
        // Fetch direction and size are hints passed to the delegate, which may ignore them.
        delegate.setFetchDirection(p0);
    }

    @Override
    public void setFetchSize(int p0) throws SQLException {
        delegate.setFetchSize(p0);
    }

    @Override
    public <T> T unwrap(Class<T> p0) throws SQLException {
        return delegate.unwrap(p0);
    }

    @Override
    public void updateArray(String p0, Array p1) throws SQLException {
        // Every update method stages a value on the delegate's current row or insert row. Nothing
        // reaches the database until updateRow or insertRow.
        delegate.updateArray(p0, p1);
    }

    @Override
    public void updateArray(int p0, Array p1) throws SQLException {
        delegate.updateArray(p0, p1);
    }

    @Override
    public void updateAsciiStream(String p0, InputStream p1, int p2) throws SQLException {
        // Stream updates come in int-length, long-length and no-length forms, each forwarded to
        // the matching delegate overload. A length above Integer.MAX_VALUE needs the long form.
        delegate.updateAsciiStream(p0, p1, p2);
    }

    @Override
    public void updateAsciiStream(String p0, InputStream p1, long p2) throws SQLException {
        delegate.updateAsciiStream(p0, p1, p2);
    }

    @Override
    public void updateAsciiStream(String p0, InputStream p1) throws SQLException {
        delegate.updateAsciiStream(p0, p1);
    }

    @Override
    public void updateAsciiStream(int p0, InputStream p1, int p2) throws SQLException {
        delegate.updateAsciiStream(p0, p1, p2);
    }

    @Override
    public void updateAsciiStream(int p0, InputStream p1, long p2) throws SQLException {
        delegate.updateAsciiStream(p0, p1, p2);
    }

    @Override
    public void updateAsciiStream(int p0, InputStream p1) throws SQLException {
        delegate.updateAsciiStream(p0, p1);
    }

    @Override
    public void updateBigDecimal(String p0, BigDecimal p1) throws SQLException {
        delegate.updateBigDecimal(p0, p1);
    }

    @Override
    public void updateBigDecimal(int p0, BigDecimal p1) throws SQLException {
        delegate.updateBigDecimal(p0, p1);
    }

    @Override
    public void updateBinaryStream(String p0, InputStream p1, int p2) throws SQLException {
        delegate.updateBinaryStream(p0, p1, p2);
    }

    @Override
    public void updateBinaryStream(String p0, InputStream p1, long p2) throws SQLException {
        delegate.updateBinaryStream(p0, p1, p2);
    }

    @Override
    public void updateBinaryStream(String p0, InputStream p1) throws SQLException {
        delegate.updateBinaryStream(p0, p1);
    }

    @Override
    public void updateBinaryStream(int p0, InputStream p1, int p2) throws SQLException {
        delegate.updateBinaryStream(p0, p1, p2);
    }

    @Override
    public void updateBinaryStream(int p0, InputStream p1, long p2) throws SQLException {
        delegate.updateBinaryStream(p0, p1, p2);
    }

    @Override
    public void updateBinaryStream(int p0, InputStream p1) throws SQLException {
        delegate.updateBinaryStream(p0, p1);
    }

    @Override
    public void updateBlob(String p0, InputStream p1, long p2) throws SQLException {
        // Blob updates accept a stream with a length, a stream alone, or an existing Blob, and all
        // are forwarded unchanged; Clob and NClob follow the same pattern with a Reader.
        delegate.updateBlob(p0, p1, p2);
    }

    @Override
    public void updateBlob(String p0, InputStream p1) throws SQLException {
        delegate.updateBlob(p0, p1);
    }

    @Override
    public void updateBlob(String p0, Blob p1) throws SQLException {
        delegate.updateBlob(p0, p1);
    }

    @Override
    public void updateBlob(int p0, InputStream p1, long p2) throws SQLException {
        delegate.updateBlob(p0, p1, p2);
    }

    @Override
    public void updateBlob(int p0, InputStream p1) throws SQLException {
        delegate.updateBlob(p0, p1);
    }

    @Override
    public void updateBlob(int p0, Blob p1) throws SQLException {
        delegate.updateBlob(p0, p1);
    }

    @Override
    public void updateBoolean(String p0, boolean p1) throws SQLException {
        delegate.updateBoolean(p0, p1);
    }

    @Override
    public void updateBoolean(int p0, boolean p1) throws SQLException {
        delegate.updateBoolean(p0, p1);
    }

    @Override
    public void updateByte(String p0, byte p1) throws SQLException {
        delegate.updateByte(p0, p1);
    }

    @Override
    public void updateByte(int p0, byte p1) throws SQLException {
        delegate.updateByte(p0, p1);
    }

    @Override
    public void updateBytes(String p0, byte[] p1) throws SQLException {
        delegate.updateBytes(p0, p1);
    }

    @Override
    public void updateBytes(int p0, byte[] p1) throws SQLException {
        delegate.updateBytes(p0, p1);
    }

    @Override
    public void updateCharacterStream(String p0, Reader p1, int p2) throws SQLException {
        delegate.updateCharacterStream(p0, p1, p2);
    }

    @Override
    public void updateCharacterStream(String p0, Reader p1, long p2) throws SQLException {
        delegate.updateCharacterStream(p0, p1, p2);
    }

    @Override
    public void updateCharacterStream(String p0, Reader p1) throws SQLException {
        delegate.updateCharacterStream(p0, p1);
    }

    @Override
    public void updateCharacterStream(int p0, Reader p1, int p2) throws SQLException {
        delegate.updateCharacterStream(p0, p1, p2);
    }

    @Override
    public void updateCharacterStream(int p0, Reader p1, long p2) throws SQLException {
        delegate.updateCharacterStream(p0, p1, p2);
    }

    @Override
    public void updateCharacterStream(int p0, Reader p1) throws SQLException {
        delegate.updateCharacterStream(p0, p1);
    }

    @Override
    public void updateClob(String p0, Reader p1, long p2) throws SQLException {
        delegate.updateClob(p0, p1, p2);
    }

    @Override
    public void updateClob(String p0, Reader p1) throws SQLException {
        delegate.updateClob(p0, p1);
    }

    @Override
    public void updateClob(String p0, Clob p1) throws SQLException {
        delegate.updateClob(p0, p1);
    }

    @Override
    public void updateClob(int p0, Reader p1, long p2) throws SQLException {
        delegate.updateClob(p0, p1, p2);
    }

    @Override
    public void updateClob(int p0, Reader p1) throws SQLException {
        delegate.updateClob(p0, p1);
    }

    @Override
    public void updateClob(int p0, Clob p1) throws SQLException {
        delegate.updateClob(p0, p1);
    }

    @Override
    public void updateDate(String p0, Date p1) throws SQLException {
        delegate.updateDate(p0, p1);
    }

    @Override
    public void updateDate(int p0, Date p1) throws SQLException {
        delegate.updateDate(p0, p1);
    }

    @Override
    public void updateDouble(String p0, double p1) throws SQLException {
        delegate.updateDouble(p0, p1);
    }

    @Override
    public void updateDouble(int p0, double p1) throws SQLException {
        delegate.updateDouble(p0, p1);
    }

    @Override
    public void updateFloat(String p0, float p1) throws SQLException {
        delegate.updateFloat(p0, p1);
    }

    @Override
    public void updateFloat(int p0, float p1) throws SQLException {
        delegate.updateFloat(p0, p1);
    }

    @Override
    public void updateInt(String p0, int p1) throws SQLException {
        delegate.updateInt(p0, p1);
    }

    @Override
    public void updateInt(int p0, int p1) throws SQLException {
        delegate.updateInt(p0, p1);
    }

    @Override
    public void updateLong(String p0, long p1) throws SQLException {
        delegate.updateLong(p0, p1);
    }

    @Override
    public void updateLong(int p0, long p1) throws SQLException {
        delegate.updateLong(p0, p1);
    }

    @Override
    public void updateNCharacterStream(String p0, Reader p1, long p2) throws SQLException {
        delegate.updateNCharacterStream(p0, p1, p2);
    }

    @Override
    public void updateNCharacterStream(String p0, Reader p1) throws SQLException {
        delegate.updateNCharacterStream(p0, p1);
    }

    @Override
    public void updateNCharacterStream(int p0, Reader p1, long p2) throws SQLException {
        delegate.updateNCharacterStream(p0, p1, p2);
    }

    @Override
    public void updateNCharacterStream(int p0, Reader p1) throws SQLException {
        delegate.updateNCharacterStream(p0, p1);
    }

    @Override
    public void updateNClob(String p0, Reader p1, long p2) throws SQLException {
        delegate.updateNClob(p0, p1, p2);
    }

    @Override
    public void updateNClob(String p0, Reader p1) throws SQLException {
        delegate.updateNClob(p0, p1);
    }

    @Override
    public void updateNClob(String p0, NClob p1) throws SQLException {
        delegate.updateNClob(p0, p1);
    }

    @Override
    public void updateNClob(int p0, Reader p1, long p2) throws SQLException {
        delegate.updateNClob(p0, p1, p2);
    }

    @Override
    public void updateNClob(int p0, Reader p1) throws SQLException {
        delegate.updateNClob(p0, p1);
    }

    @Override
    public void updateNClob(int p0, NClob p1) throws SQLException {
        delegate.updateNClob(p0, p1);
    }

    @Override
    public void updateNString(String p0, String p1) throws SQLException {
        delegate.updateNString(p0, p1);
    }

    @Override
    public void updateNString(int p0, String p1) throws SQLException {
        delegate.updateNString(p0, p1);
    }

    @Override
    public void updateNull(String p0) throws SQLException {
        // Sets the column to SQL NULL on the staged row.
        delegate.updateNull(p0);
    }

    @Override
    public void updateNull(int p0) throws SQLException {
        delegate.updateNull(p0);
    }

    @Override
    public void updateObject(String p0, Object p1, int p2) throws SQLException {
        // The int third argument is a scale or length for numeric and stream values; the SQLType
        // forms name the target type directly.
        delegate.updateObject(p0, p1, p2);
    }

    @Override
    public void updateObject(String p0, Object p1, SQLType p2, int p3) throws SQLException {
        delegate.updateObject(p0, p1, p2, p3);
    }

    @Override
    public void updateObject(String p0, Object p1, SQLType p2) throws SQLException {
        delegate.updateObject(p0, p1, p2);
    }

    @Override
    public void updateObject(String p0, Object p1) throws SQLException {
        delegate.updateObject(p0, p1);
    }

    @Override
    public void updateObject(int p0, Object p1, int p2) throws SQLException {
        delegate.updateObject(p0, p1, p2);
    }

    @Override
    public void updateObject(int p0, Object p1, SQLType p2, int p3) throws SQLException {
        delegate.updateObject(p0, p1, p2, p3);
    }

    @Override
    public void updateObject(int p0, Object p1, SQLType p2) throws SQLException {
        delegate.updateObject(p0, p1, p2);
    }

    @Override
    public void updateObject(int p0, Object p1) throws SQLException {
        delegate.updateObject(p0, p1);
    }

    @Override
    public void updateRef(String p0, Ref p1) throws SQLException {
        delegate.updateRef(p0, p1);
    }

    @Override
    public void updateRef(int p0, Ref p1) throws SQLException {
        delegate.updateRef(p0, p1);
    }

    @Override
    public void updateRow() throws SQLException {
        // Writes the staged changes of the delegate's current row to the database.
        delegate.updateRow();
    }

    @Override
    public void updateRowId(String p0, RowId p1) throws SQLException {
        delegate.updateRowId(p0, p1);
    }

    @Override
    public void updateRowId(int p0, RowId p1) throws SQLException {
        delegate.updateRowId(p0, p1);
    }

    @Override
    public void updateSQLXML(String p0, SQLXML p1) throws SQLException {
        delegate.updateSQLXML(p0, p1);
    }

    @Override
    public void updateSQLXML(int p0, SQLXML p1) throws SQLException {
        delegate.updateSQLXML(p0, p1);
    }

    @Override
    public void updateShort(String p0, short p1) throws SQLException {
        delegate.updateShort(p0, p1);
    }

    @Override
    public void updateShort(int p0, short p1) throws SQLException {
        delegate.updateShort(p0, p1);
    }

    @Override
    public void updateString(String p0, String p1) throws SQLException {
        delegate.updateString(p0, p1);
    }

    @Override
    public void updateString(int p0, String p1) throws SQLException {
        delegate.updateString(p0, p1);
    }

    @Override
    public void updateTime(String p0, Time p1) throws SQLException {
        delegate.updateTime(p0, p1);
    }

    @Override
    public void updateTime(int p0, Time p1) throws SQLException {
        delegate.updateTime(p0, p1);
    }

    @Override
    public void updateTimestamp(String p0, Timestamp p1) throws SQLException {
        delegate.updateTimestamp(p0, p1);
    }

    @Override
    public void updateTimestamp(int p0, Timestamp p1) throws SQLException {
        delegate.updateTimestamp(p0, p1);
    }

    @Override
    public boolean wasNull() throws SQLException {
        // Reports on the delegate's last getter. A subclass that overrides a getter without
        // calling the delegate must also override this, or it reports on a stale column.
        return delegate.wasNull();
    }
}
