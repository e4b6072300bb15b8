/*
 * Copies the rows of a live JDBC result set into memory when constructed and then serves them
 * through the read-only, scrollable ResultSet interface. The superclass constructor reads the rows
 * and turns each into a DynaBean. getRows() holds these beans, and a single cursor index selects
 * the current one. Navigation methods move that index and then clamp it through
 * cursorOnValidPosition. Every getter, by index or by name, ends in getObject(String), which reads
 * the bean at the cursor, records wasNull and hands the raw value back to be converted. A caller
 * must place the cursor on a row with next, first, last, absolute or relative before reading a
 * column. Every update method, and the other modifying calls, throws an SQLException instead of
 * changing data.
 */
package gardevex.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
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
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.RowSetDynaClass;

/**
 * Read-only, scrollable ResultSet view over the rows cached by a RowSetDynaClass.
 */
public class RowSetDynaClassResultSet extends RowSetDynaClass implements ResultSet
{

    /**
     * Zero-based index into getRows(). The value -1 means before the first row and
     * getRows().size() means after the last row. cursorOnValidPosition resets any other
     * out-of-range value to one of these two, so getRow() (cursor + 1) reports 0 before the first
     * row.
     */
    private int cursor = -1;

    /**
     * Set by every call to getObject(String), and all typed getters go through that call. It
     * therefore describes only the column read most recently.
     */
    private boolean wasNull = false;

    /**
     * Taken from the source result set during construction and returned unchanged. It describes
     * the source columns, not the lowercased property names.
     */
    private ResultSetMetaData metaData;

    /**
     * Given to the superclass and also used in getObject to lowercase requested names, so they
     * match the property names the superclass built. The constructors without this flag pass true
     * to the superclass, and this default matches that.
     */
    private boolean lowerCase = true;

    /**
     * Only stored and returned by the fetch direction accessors. Navigation never reads it.
     */
    int fetchDirection = ResultSet.FETCH_UNKNOWN;

    /**
     * Only stored and returned by getFetchSize; all rows are already in memory.
     */
    int fetchRows = 1;

    /**
     * Lowercases names, passes -1 as the row limit so every remaining row is copied, and passes
     * true as the last flag. The rows are read inside the super call, and the metadata is taken
     * from rs afterwards. close() here does not close rs, so the caller still owns it.
     */
    RowSetDynaClassResultSet(final ResultSet rs) throws SQLException
    {
        super(rs, true, -1, true);
        this.metaData = rs.getMetaData();
    }

    /**
     * Like the one-argument constructor, but the same lowerCase value goes both to the superclass
     * and to the field, so the names stored and the names looked up follow one rule.
     */
    RowSetDynaClassResultSet(final ResultSet rs, final boolean lowerCase) throws SQLException
    {
        super(rs, lowerCase, -1, true);
        this.metaData = rs.getMetaData();
        this.lowerCase = lowerCase;
    }

    /**
     * Copies at most limit rows from rs, with property names lowercased only when lowerCase is
     * true.
     */
    RowSetDynaClassResultSet(final ResultSet rs, final boolean lowerCase, final int limit) throws SQLException
    {
        super(rs, lowerCase, limit, true);
        this.metaData = rs.getMetaData();
        this.lowerCase = lowerCase;
    }

    /**
     * Lowercases names and copies at most limit rows.
     */
    RowSetDynaClassResultSet(final ResultSet rs, final int limit) throws SQLException
    {
        super(rs, true, limit, true);
        this.metaData = rs.getMetaData();
    }

    /**
     * Steps forward one row. With 3 rows the cursor goes -1 to 0, 1 and 2, each returning true;
     * the fourth call reaches 3, which equals size(), so it returns false. Calls after that reach
     * 4 and are clamped back to 3.
     */
    public boolean next()
    {
        cursor++;

        return cursorOnValidPosition();
    }

    /**
     * Leaves the cached rows in place, so reads still work after close and isClosed stays false.
     */
    public void close()
    {
        // no op
    }

    public boolean wasNull()
    {
        return wasNull;
    }

    /**
     * Every getter that takes a column index maps the 1-based index to its property name through
     * getPropertyName, then calls the overload that takes a name. All conversion happens in that
     * name-based overload.
     */
    public String getString(final int columnIndex)
    {
        return getString(getPropertyName(columnIndex));
    }

    public boolean getBoolean(final int columnIndex)
    {
        return getBoolean(getPropertyName(columnIndex));
    }

    public byte getByte(final int columnIndex) throws SQLException
    {
        return getByte(getPropertyName(columnIndex));
    }

    public short getShort(final int columnIndex) throws SQLException
    {
        return getShort(getPropertyName(columnIndex));
    }

    public int getInt(final int columnIndex) throws SQLException
    {
        return getInt(getPropertyName(columnIndex));
    }

    public long getLong(final int columnIndex) throws SQLException
    {
        return getLong(getPropertyName(columnIndex));
    }

    public float getFloat(final int columnIndex) throws SQLException
    {
        return getFloat(getPropertyName(columnIndex));
    }

    public double getDouble(final int columnIndex) throws SQLException
    {
        return getDouble(getPropertyName(columnIndex));
    }

    public BigDecimal getBigDecimal(final int columnIndex, final int scale) throws SQLException
    {
        return getBigDecimal(getPropertyName(columnIndex), scale);
    }

    public byte[] getBytes(final int columnIndex) throws SQLException
    {
        return getBytes(getPropertyName(columnIndex));
    }

    public Date getDate(final int columnIndex) throws SQLException
    {
        return getDate(getPropertyName(columnIndex));
    }

    public Time getTime(final int columnIndex) throws SQLException
    {
        return getTime(getPropertyName(columnIndex));
    }

    public Timestamp getTimestamp(final int columnIndex) throws SQLException
    {
        return getTimestamp(getPropertyName(columnIndex));
    }

    public InputStream getAsciiStream(final int columnIndex) throws SQLException
    {
        return getAsciiStream(getPropertyName(columnIndex));
    }

    public InputStream getUnicodeStream(final int columnIndex) throws SQLException
    {
        return getUnicodeStream(getPropertyName(columnIndex));
    }

    public InputStream getBinaryStream(final int columnIndex) throws SQLException
    {
        return getBinaryStream(getPropertyName(columnIndex));
    }

    /**
     * Null passes through as null, with wasNull true. Any other type is turned into text with
     * toString, so a stored Integer 7 comes back as "7".
     */
    public String getString(final String columnName)
    {
        Object obj = getObject(columnName);
        if (obj == null || obj instanceof String)
        {
            return (String) obj;
        }
        else
        {
            return obj.toString();
        }
    }

    /**
     * Null gives false. A Number is true when its long value is nonzero: 2 gives true, but 0.5
     * truncates to 0 and gives false. Text is parsed with Boolean.parseBoolean, so "TRUE" gives
     * true and "1" gives false. Any other type causes an unchecked ClassCastException, not an
     * SQLException.
     */
    public boolean getBoolean(final String columnName)
    {
        Object obj = getObject(columnName);
        if (null == obj)
        {
            return false;
        }
        else if (obj instanceof Boolean)
        {
            return (Boolean) obj;
        }
        else if (obj instanceof Number)
        {
            return ((Number) obj).longValue() != 0L;
        }
        else if (obj instanceof String)
        {
            return Boolean.parseBoolean((String) obj);
        }
        else
        {
            throw getClassCastException(obj, "boolean");
        }
    }

    /**
     * A Number is narrowed with byteValue and can wrap, so 300 becomes 44. Text must parse as a
     * whole byte, or parseByte throws NumberFormatException. Null gives 0, so a caller must check
     * wasNull to tell it apart from a stored 0.
     */
    public byte getByte(final String columnName) throws SQLException
    {
        Object obj = getObject(columnName);
        if (null == obj)
        {
            return 0;
        }
        else if (obj instanceof Number)
        {
            return ((Number) obj).byteValue();
        }
        else if (obj instanceof String)
        {
            return Byte.parseByte((String) obj);
        }
        else
        {
            throw getClassCastException(obj, "byte");
        }
    }

    /**
     * Same pattern as getByte but narrows with shortValue: 40000 wraps to -25536.
     */
    public short getShort(final String columnName) throws SQLException
    {
        Object obj = getObject(columnName);
        if (null == obj)
        {
            return 0;
        }
        else if (obj instanceof Number)
        {
            return ((Number) obj).shortValue();
        }
        else if (obj instanceof String)
        {
            return Short.parseShort((String) obj);
        }
        else
        {
            throw getClassCastException(obj, "short");
        }
    }

    /**
     * A Number is truncated with intValue, so a stored Double 3.9 gives 3. Text such as "3.9" is
     * not accepted by Integer.parseInt and throws NumberFormatException.
     */
    public int getInt(final String columnName) throws SQLException
    {
        Object obj = getObject(columnName);
        if (null == obj)
        {
            return 0;
        }
        else if (obj instanceof Number)
        {
            return ((Number) obj).intValue();
        }
        else if (obj instanceof String)
        {
            return Integer.parseInt((String) obj);
        }
        else
        {
            throw getClassCastException(obj, "int");
        }
    }

    /**
     * Same pattern at long width. A Double is truncated toward zero, and a BigDecimal beyond the
     * long range keeps only its low-order bits.
     */
    public long getLong(final String columnName) throws SQLException
    {
        Object obj = getObject(columnName);
        if (null == obj)
        {
            return 0;
        }
        else if (obj instanceof Number)
        {
            return ((Number) obj).longValue();
        }
        else if (obj instanceof String)
        {
            return Long.parseLong((String) obj);
        }
        else
        {
            throw getClassCastException(obj, "long");
        }
    }

    /**
     * A Number is converted with floatValue and may lose precision; text is parsed with
     * Float.parseFloat.
     */
    public float getFloat(final String columnName) throws SQLException
    {
        Object obj = getObject(columnName);
        if (null == obj)
        {
            return 0.0f;
        }
        else if (obj instanceof Number)
        {
            return ((Number) obj).floatValue();
        }
        else if (obj instanceof String)
        {
            return Float.parseFloat((String) obj);
        }
        else
        {
            throw getClassCastException(obj, "float");
        }
    }

    /**
     * Null gives 0.0, a Number is widened or converted with doubleValue, and text is parsed with
     * Double.parseDouble.
     */
    public double getDouble(final String columnName) throws SQLException
    {
        Object obj = getObject(columnName);
        if (null == obj)
        {
            return 0.0;
        }
        else if (obj instanceof Number)
        {
            return ((Number) obj).doubleValue();
        }
        else if (obj instanceof String)
        {
            return Double.parseDouble((String) obj);
        }
        else
        {
            throw getClassCastException(obj, "double");
        }
    }

    /**
     * setScale is called without a rounding mode. A stored 1.20 read with scale 1 gives 1.2, but
     * 1.25 with scale 1 throws ArithmeticException because a nonzero digit would be lost. Other
     * Number types go through toString, so a Double 0.1 becomes exactly 0.1 rather than the long
     * binary expansion that new BigDecimal(double) would produce.
     */
    public BigDecimal getBigDecimal(final String columnName, final int scale) throws SQLException
    {
        Object obj = getObject(columnName);
        if (null == obj)
        {
            return null;
        }
        else if (obj instanceof BigDecimal)
        {
            return ((BigDecimal) obj).setScale(scale);
        }
        else if (obj instanceof Number)
        {
            return new BigDecimal(obj.toString()).setScale(scale);
        }
        else if (obj instanceof String)
        {
            return new BigDecimal((String) obj).setScale(scale);
        }
        else
        {
            throw getClassCastException(obj, "BigDecimal");
        }
    }

    /**
     * A stored byte[] is returned as the same array object held in the bean, not a copy. Text is
     * encoded with the platform default charset, so the result can differ between machines.
     */
    public byte[] getBytes(final String columnName)
    {
        Object obj = getObject(columnName);
        if (obj == null || obj instanceof byte[])
        {
            return (byte[]) obj;
        }
        else if (obj instanceof String)
        {
            return ((String) obj).getBytes();
        }
        else
        {
            throw getClassCastException(obj, "byte[]");
        }
    }

    /**
     * The java.sql.Date check comes first because java.sql.Date extends java.util.Date. A stored
     * Timestamp, which is also a java.util.Date, becomes a Date with the same millisecond value,
     * and its time of day is kept inside that value.
     */
    public Date getDate(final String columnName) throws SQLException
    {
        Object obj = getObject(columnName);
        if (obj == null || obj instanceof Date)
        {
            return (Date) obj;
        }
        else if (obj instanceof java.util.Date)
        {
            return new Date(((java.util.Date) obj).getTime());
        }
        else if (obj instanceof Calendar)
        {
            return new Date(((Calendar) obj).getTimeInMillis());
        }
        else
        {
            throw getClassCastException(obj, "java.sql.Date");
        }
    }

    /**
     * Time is tested before java.util.Date for the same subclass reason as in getDate. Other dates
     * and Calendars are rebuilt from their millisecond value, so their date part is kept.
     */
    public Time getTime(final String columnName) throws SQLException
    {
        Object obj = getObject(columnName);
        if (obj == null || obj instanceof Time)
        {
            return (Time) obj;
        }
        else if (obj instanceof java.util.Date)
        {
            return new Time(((java.util.Date) obj).getTime());
        }
        else if (obj instanceof Calendar)
        {
            return new Time(((Calendar) obj).getTimeInMillis());
        }
        else
        {
            throw getClassCastException(obj, "java.sql.Time");
        }
    }

    /**
     * Timestamp is tested first so a stored Timestamp is returned as it is, with its nanoseconds.
     * A plain java.util.Date or a Calendar is rebuilt from its milliseconds.
     */
    public Timestamp getTimestamp(final String columnName) throws SQLException
    {
        Object obj = getObject(columnName);
        if (obj == null || obj instanceof Timestamp)
        {
            return (Timestamp) obj;
        }
        else if (obj instanceof java.util.Date)
        {
            return new Timestamp(((java.util.Date) obj).getTime());
        }
        else if (obj instanceof Calendar)
        {
            return new Timestamp(((Calendar) obj).getTimeInMillis());
        }
        else
        {
            throw getClassCastException(obj, "Timestamp");
        }
    }

    /**
     * Wraps a stored byte[] directly, so the stream reads the cached array. Text is encoded with
     * the platform default charset, not ASCII. Any other type throws SQLException because nothing
     * streamable is held in memory.
     */
    public InputStream getAsciiStream(final String columnName) throws SQLException
    {
        Object obj = getObject(columnName);
        if (obj == null)
        {
            return null;
        }
        else if (obj instanceof byte[])
        {
            return new ByteArrayInputStream((byte[]) obj);
        }
        else if (obj instanceof String)
        {
            return new ByteArrayInputStream(((String) obj).getBytes());
        }
        else
        {
            throw new SQLException("This is a cached result set. There is no stream");
        }
    }

    /**
     * Unlike getAsciiStream, text here is always encoded as UTF-8. A stored byte[] is passed
     * through without any re-encoding.
     */
    public InputStream getUnicodeStream(final String columnName) throws SQLException
    {
        Object obj = getObject(columnName);
        if (obj == null)
        {
            return null;
        }
        else if (obj instanceof byte[])
        {
            return new ByteArrayInputStream((byte[]) obj);
        }
        else if (obj instanceof String)
        {
            try
            {
                return new ByteArrayInputStream(((String) obj).getBytes("UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run.
                throw new SQLException("UTF-8 not supported");
            }
        }
        else
        {
            throw new SQLException("This is a cached result set. There is no stream");
        }
    }

    /**
     * Uses the same rules as getUnicodeStream: byte[] values come back as raw bytes and text comes
     * back as UTF-8.
     */
    public InputStream getBinaryStream(final String columnName) throws SQLException
    {
        return getUnicodeStream(columnName);
    }

    /**
     * No warnings are ever gathered for cached rows, so this is always null.
     */
    public SQLWarning getWarnings() throws SQLException
    {
        return null;
    }

    public void clearWarnings() throws SQLException
    {
        // no op
    }

    /**
     * Returns the DynaClass name from the superclass, not a database cursor name.
     */
    public String getCursorName() throws SQLException
    {
        return super.getName();
    }

    public ResultSetMetaData getMetaData() throws SQLException
    {
        return metaData;
    }

    /**
     * Resolves the 1-based index to a name, so the index order is the order of
     * getDynaProperties(), the same order findColumn counts in.
     */
    public Object getObject(final int columnIndex) throws SQLException
    {
        return getObject(getPropertyName(columnIndex));
    }

    /**
     * Every read goes through here. The cursor must be on a row: at -1 or at size(), getRows().get
     * throws IndexOutOfBoundsException. When lowerCase is true, the requested name is lowercased
     * to match the stored names, so "NAME" finds "name". When false, the caller must give the
     * exact stored name.
     */
    public Object getObject(final String columnName)
    {
        DynaBean bean = getRows().get(cursor);
        Object value = bean.get(lowerCase ? columnName.toLowerCase() : columnName);
        wasNull = value == null;
        return value;
    }

    /**
     * Matches names without regard to case, whatever lowerCase is set to, and returns a 1-based
     * position. With properties [id, name], findColumn("NAME") returns 2. If two properties differ
     * only in case, the first one wins.
     */
    public int findColumn(final String columnName) throws SQLException
    {
        DynaProperty[] props = getDynaProperties();
        for (int i = 0; i < props.length; i++)
        {
            DynaProperty dp = props[i];
            if (dp.getName().equalsIgnoreCase(columnName))
            {
                return i + 1;
            }
        }
        throw new SQLException("Column " + columnName + " not found");
    }

    public Reader getCharacterStream(final int columnIndex) throws SQLException
    {
        return getCharacterStream(getPropertyName(columnIndex));
    }

    /**
     * Text is wrapped as it is. A byte[] is decoded as UTF-8, with a fallback to the platform
     * default charset. Other types throw SQLException, as the stream getters do.
     */
    public Reader getCharacterStream(final String columnName) throws SQLException
    {
        Object obj = getObject(columnName);
        if (obj == null)
        {
            return null;
        }
        else if (obj instanceof String)
        {
            return new StringReader((String) obj);
        }
        else if (obj instanceof byte[])
        {
            try
            {
                return new StringReader(new String((byte[]) obj, "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                // Only reached if UTF-8 were unavailable, which the platform guarantees it is not.
                return new StringReader(new String((byte[]) obj));
            }
        }
        else
        {
            throw new SQLException("This is a cached result set. There is no stream");
        }
    }

    public BigDecimal getBigDecimal(final int columnIndex) throws SQLException
    {
        return getBigDecimal(getPropertyName(columnIndex));
    }

    /**
     * Keeps whatever scale the value has. An Integer 5 goes through toString to scale 0, and text
     * "5.00" keeps scale 2.
     */
    public BigDecimal getBigDecimal(final String columnName) throws SQLException
    {
        Object obj = getObject(columnName);
        if (null == obj)
        {
            return null;
        }
        else if (obj instanceof BigDecimal)
        {
            return (BigDecimal) obj;
        }
        else if (obj instanceof Number)
        {
            return new BigDecimal(obj.toString());
        }
        else if (obj instanceof String)
        {
            return new BigDecimal((String) obj);
        }
        else
        {
            throw getClassCastException(obj, "BigDecimal");
        }
    }

    /**
     * Only -1 counts, and that includes a result set with no rows, since the cursor starts at -1
     * there as well.
     */
    public boolean isBeforeFirst() throws SQLException
    {
        return cursor == -1;
    }

    /**
     * Compares with >= to the row count rather than testing equality; with zero rows any cursor of
     * 0 or more counts.
     */
    public boolean isAfterLast() throws SQLException
    {
        return cursor >= getRows().size();
    }

    public boolean isFirst() throws SQLException
    {
        return cursor == 0;
    }

    /**
     * The cursor >= 0 guard stops an empty result set from reporting last: size() - 1 is -1 there,
     * which would otherwise equal the before-first cursor.
     */
    public boolean isLast() throws SQLException
    {
        return cursor >= 0 && cursor == getRows().size() - 1;
    }

    public void beforeFirst()
    {
        cursor = -1;
    }

    /**
     * Sets the cursor to size(), the same value cursorOnValidPosition uses for after-last.
     */
    public void afterLast()
    {
        cursor = getRows().size();
    }

    /**
     * With no rows it returns false and leaves the cursor where it was.
     */
    public boolean first() throws SQLException
    {
        if (getRows().isEmpty())
        {
            return false;
        }

        cursor = 0;
        return true;
    }

    /**
     * Moves to index size() - 1; with no rows it returns false without moving.
     */
    public boolean last() throws SQLException
    {
        if (getRows().isEmpty())
        {
            return false;
        }

        cursor = getRows().size() - 1;
        return true;
    }

    /**
     * Converts the zero-based cursor to a 1-based row number. With 3 rows this gives 0 before the
     * first row, 1 to 3 on rows, and 4 after the last row.
     */
    public int getRow() throws SQLException
    {
        return cursor + 1;
    }

    /**
     * A positive row is 1-based from the start. A negative row counts back from the end: with 5
     * rows, -1 gives cursor 4 (the last row), -5 gives 0 (the first row), and -6 gives -1, so it
     * returns false before the first row. absolute(10) gives 9, which is clamped to 5 and returns
     * false.
     */
    public boolean absolute(final int row) throws SQLException
    {
        if (row > 0)
        {
            cursor = row - 1;
        }
        else if (row < 0)
        {
            cursor = getRows().size() + row;
        }
        else
        // ==0, calling absolute(0) is illegal...
        {
            throw new SQLException("Illegal argument: cannot go to absolute(0)");
        }

        return cursorOnValidPosition();
    }

    /**
     * Adds the offset to the cursor and then clamps it. relative(0) leaves the position alone and
     * returns true only if the cursor is on a row. With 3 rows, relative(100) from row 0 ends
     * clamped at 3.
     */
    public boolean relative(final int rows) throws SQLException
    {
        cursor += rows;
        return cursorOnValidPosition();
    }

    /**
     * From the first row the cursor reaches -1 and returns false. From after-last (size()) it
     * reaches the last row and returns true, because of the clamping done earlier.
     */
    public boolean previous() throws SQLException
    {
        cursor--;
        return cursorOnValidPosition();
    }

    public void setFetchDirection(final int direction) throws SQLException
    {
        fetchDirection = direction;
    }

    public int getFetchDirection() throws SQLException
    {
        return fetchDirection;
    }

    public void setFetchSize(final int rows) throws SQLException
    {
        fetchRows = rows;
    }

    public int getFetchSize() throws SQLException
    {
        return fetchRows;
    }

    /**
     * The rows are a snapshot taken at construction, so later database changes are never seen.
     */
    public int getType() throws SQLException
    {
        return ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    public int getConcurrency() throws SQLException
    {
        return ResultSet.CONCUR_READ_ONLY;
    }

    public boolean rowUpdated() throws SQLException
    {
        return false;
    }

    public boolean rowInserted() throws SQLException
    {
        return false;
    }

    public boolean rowDeleted() throws SQLException
    {
        return false;
    }

    /**
     * This and every other update method just call update(), so each one throws the same read-only
     * SQLException without looking at its arguments.
     */
    public void updateNull(final int columnIndex) throws SQLException
    {
        update();
    }

    public void updateBoolean(final int columnIndex, final boolean x) throws SQLException
    {
        update();
    }

    public void updateByte(final int columnIndex, final byte x) throws SQLException
    {
        update();
    }

    public void updateShort(final int columnIndex, final short x) throws SQLException
    {
        update();
    }

    public void updateInt(final int columnIndex, final int x) throws SQLException
    {
        update();
    }

    public void updateLong(final int columnIndex, final long x) throws SQLException
    {
        update();
    }

    public void updateFloat(final int columnIndex, final float x) throws SQLException
    {
        update();
    }

    public void updateDouble(final int columnIndex, final double x) throws SQLException
    {
        update();
    }

    public void updateBigDecimal(final int columnIndex, final BigDecimal x) throws SQLException
    {
        update();
    }

    public void updateString(final int columnIndex, final String x) throws SQLException
    {
        update();
    }

    public void updateBytes(final int columnIndex, final byte[] x) throws SQLException
    {
        update();
    }

    public void updateDate(final int columnIndex, final Date x) throws SQLException
    {
        update();
    }

    public void updateTime(final int columnIndex, final Time x) throws SQLException
    {
        update();
    }

    public void updateTimestamp(final int columnIndex, final Timestamp x) throws SQLException
    {
        update();
    }

    public void updateAsciiStream(final int columnIndex, final InputStream x, final int length) throws SQLException
    {
        update();
    }

    public void updateBinaryStream(final int columnIndex, final InputStream x, final int length) throws SQLException
    {
        update();
    }

    public void updateCharacterStream(final int columnIndex, final Reader x, final int length) throws SQLException
    {
        update();
    }

    public void updateObject(final int columnIndex, final Object x, final int scale) throws SQLException
    {
        update();
    }

    public void updateObject(final int columnIndex, final Object x) throws SQLException
    {
        update();
    }

    public void updateNull(final String columnName) throws SQLException
    {
        update();
    }

    public void updateBoolean(final String columnName, final boolean x) throws SQLException
    {
        update();
    }

    public void updateByte(final String columnName, final byte x) throws SQLException
    {
        update();
    }

    public void updateShort(final String columnName, final short x) throws SQLException
    {
        update();
    }

    public void updateInt(final String columnName, final int x) throws SQLException
    {
        update();
    }

    public void updateLong(final String columnName, final long x) throws SQLException
    {
        update();
    }

    public void updateFloat(final String columnName, final float x) throws SQLException
    {
        update();
    }

    public void updateDouble(final String columnName, final double x) throws SQLException
    {
        update();
    }

    public void updateBigDecimal(final String columnName, final BigDecimal x) throws SQLException
    {
        update();
    }

    public void updateString(final String columnName, final String x) throws SQLException
    {
        update();
    }

    public void updateBytes(final String columnName, final byte[] x) throws SQLException
    {
        update();
    }

    public void updateDate(final String columnName, final Date x) throws SQLException
    {
        update();
    }

    public void updateTime(final String columnName, final Time x) throws SQLException
    {
        update();
    }

    public void updateTimestamp(final String columnName, final Timestamp x) throws SQLException
    {
        update();
    }

    public void updateAsciiStream(final String columnName, final InputStream x, final int length) throws SQLException
    {
        update();
    }

    public void updateBinaryStream(final String columnName, final InputStream x, final int length) throws SQLException
    {
        update();
    }

    public void updateCharacterStream(final String columnName, final Reader reader, final int length) throws SQLException
    {
        update();
    }

    public void updateObject(final String columnName, final Object x, final int scale) throws SQLException
    {
        update();
    }

    public void updateObject(final String columnName, final Object x) throws SQLException
    {
        update();
    }

    /**
     * Throws directly with its own message instead of going through update(), as do refreshRow,
     * moveToInsertRow and moveToCurrentRow.
     */
    public void insertRow() throws SQLException
    {
        throw new SQLException("This is a read only result set.  No inserting allowed");
    }

    public void updateRow() throws SQLException
    {
        update();
    }

    public void deleteRow() throws SQLException
    {
        update();
    }

    public void refreshRow() throws SQLException
    {
        throw new SQLException("This is a read only result set.  No refreshing allowed");
    }

    public void cancelRowUpdates() throws SQLException
    {
        update();
    }

    public void moveToInsertRow() throws SQLException
    {
        throw new SQLException("This is a read only result set.");
    }

    public void moveToCurrentRow() throws SQLException
    {
        throw new SQLException("This is a read only result set.");
    }

    /**
     * No Statement is kept after construction, so this always throws.
     */
    public Statement getStatement() throws SQLException
    {
        throw new SQLException("This result set is cached.  The Statement is closed.");
    }

    /**
     * The type map is ignored; the stored value is returned as it was cached.
     */
    public Object getObject(final int columnIndex, final Map<String, Class<?>> typeMap) throws SQLException
    {
        return getObject(columnIndex);
    }

    /**
     * Casts the stored value without converting it. Null passes through; any other non-Ref value
     * throws ClassCastException. The other getters for Blob, Clob, Array, URL, RowId, NClob and
     * SQLXML work the same way.
     */
    public Ref getRef(final int columnIndex) throws SQLException
    {
        return (Ref) getObject(columnIndex);
    }

    public Blob getBlob(final int columnIndex) throws SQLException
    {
        return (Blob) getObject(columnIndex);
    }

    public Clob getClob(final int columnIndex) throws SQLException
    {
        return (Clob) getObject(columnIndex);
    }

    public Array getArray(final int columnIndex) throws SQLException
    {
        return (Array) getObject(columnIndex);
    }

    public Object getObject(final String columnName, final Map<String, Class<?>> typeMap) throws SQLException
    {
        return getObject(columnName);
    }

    public <T> T getObject(final int columnIndex, final Class<T> type) throws SQLException
    {
        return getObject(getPropertyName(columnIndex), type);
    }

    /**
     * Returns the stored value directly when it is null or already of the requested class.
     * Otherwise it picks a typed getter by exact class, so text "42" asked for as Integer.class is
     * parsed to 42. Primitive classes such as int.class match none of the branches and throw
     * SQLException, so callers must ask for the boxed class.
     */
    public <T> T getObject(final String columnName, final Class<T> type) throws SQLException
    {
        Object value = getObject(columnName);
        if (value == null || type.isInstance(value))
        {
            return type.cast(value);
        }
        Object converted;
        // Uses == class comparison, so the boxed types listed are the only targets. The chosen
        // getter reads the column again through getObject and applies its own null and narrowing
        // rules, such as a Long narrowing to Integer.
        if (type == String.class) converted = getString(columnName);
        else if (type == Integer.class) converted = getInt(columnName);
        else if (type == Long.class) converted = getLong(columnName);
        else if (type == Short.class) converted = getShort(columnName);
        else if (type == Byte.class) converted = getByte(columnName);
        else if (type == Double.class) converted = getDouble(columnName);
        else if (type == Float.class) converted = getFloat(columnName);
        else if (type == Boolean.class) converted = getBoolean(columnName);
        else if (type == BigDecimal.class) converted = getBigDecimal(columnName);
        else if (type == Date.class) converted = getDate(columnName);
        else if (type == Time.class) converted = getTime(columnName);
        else if (type == Timestamp.class) converted = getTimestamp(columnName);
        else throw new SQLException("Column " + columnName + " cannot be read as " + type.getName());
        return type.cast(converted);
    }

    public Ref getRef(final String colName) throws SQLException
    {
        return (Ref) getObject(colName);
    }

    public Blob getBlob(final String colName) throws SQLException
    {
        return (Blob) getObject(colName);
    }

    public Clob getClob(final String colName) throws SQLException
    {
        return (Clob) getObject(colName);
    }

    public Array getArray(final String colName) throws SQLException
    {
        return (Array) getObject(colName);
    }

    /**
     * The Calendar is ignored: values come back exactly as stored, with no time zone adjustment.
     * The other Calendar overloads of getDate, getTime and getTimestamp behave the same way.
     */
    public Date getDate(final int columnIndex, final Calendar cal) throws SQLException
    {
        return getDate(columnIndex);
    }

    public Date getDate(final String columnName, final Calendar cal) throws SQLException
    {
        return getDate(columnName);
    }

    public Time getTime(final int columnIndex, final Calendar cal) throws SQLException
    {
        return getTime(columnIndex);
    }

    public Time getTime(final String columnName, final Calendar cal) throws SQLException
    {
        return getTime(columnName);
    }

    public Timestamp getTimestamp(final int columnIndex, final Calendar cal) throws SQLException
    {
        return getTimestamp(columnIndex);
    }

    public Timestamp getTimestamp(final String columnName, final Calendar cal) throws SQLException
    {
        return getTimestamp(columnName);
    }

    public URL getURL(final int columnIndex) throws SQLException
    {
        return (URL) getObject(columnIndex);
    }

    public URL getURL(final String columnName) throws SQLException
    {
        return (URL) getObject(columnName);
    }

    public void updateRef(final int columnIndex, final Ref x) throws SQLException
    {
        update();
    }

    public void updateRef(final String columnName, final Ref x) throws SQLException
    {
        update();
    }

    public void updateBlob(final int columnIndex, final Blob x) throws SQLException
    {
        update();
    }

    public void updateBlob(final String columnName, final Blob x) throws SQLException
    {
        update();
    }

    public void updateClob(final int columnIndex, final Clob x) throws SQLException
    {
        update();
    }

    public void updateClob(final String columnName, final Clob x) throws SQLException
    {
        update();
    }

    public void updateArray(final int columnIndex, final Array x) throws SQLException
    {
        update();
    }

    public void updateArray(final String columnName, final Array x) throws SQLException
    {
        update();
    }

    /**
     * Turns a 1-based JDBC column index into a property name. Index 0, a negative index or one
     * past the column count throws ArrayIndexOutOfBoundsException, not SQLException.
     */
    private String getPropertyName(final int index)
    {
        return getDynaProperties()[index - 1].getName();
    }

    /**
     * Only builds the exception; callers throw it. The message includes both the class name and
     * toString of the value that could not be converted.
     */
    private ClassCastException getClassCastException(final Object obj, final String expectedType)
    {
        return new ClassCastException("Couldn't convert " + obj.getClass().getName() + ": " + obj.toString() + " to a " + expectedType);
    }

    /**
     * The single place where all modifying calls fail, so changing the read-only message or
     * exception type here covers them all.
     */
    private void update() throws SQLException
    {
        throw new SQLException("This is a read only result set.  No updating allowed");
    }

    /**
     * Returns whether the cursor is on a row and snaps any out-of-range value back to -1 or
     * size(). The snapping keeps the next move relative to the boundary: with 3 rows,
     * relative(100) leaves 3, so a later previous() reaches row 2 instead of 102.
     */
    private boolean cursorOnValidPosition()
    {
        if (cursor < 0 || cursor >= getRows().size())
        {
            if (cursor < 0)
            {
                beforeFirst();
            }
            else
            {
                afterLast();
            }
            return false;
        }
        return true;
    }

    /**
     * Holdability is reported as a fixed constant; the cached rows do not depend on any
     * transaction.
     */
    @Override
    public int getHoldability() throws SQLException
    {
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    /**
     * Always false, matching close(), which does nothing.
     */
    @Override
    public boolean isClosed() throws SQLException
    {
        return false;
    }

    @Override
    public void updateNString(final int columnIndex, final String value) throws SQLException
    {
        update();
    }

    @Override
    public void updateNString(final String columnName, final String value) throws SQLException
    {
        update();
    }

    @Override
    public String getNString(final int columnIndex) throws SQLException
    {
        // N-variant reads use the same rules as their plain counterparts, since cached values
        // carry no national character distinction.
        return getString(columnIndex);
    }

    @Override
    public String getNString(final String columnName) throws SQLException
    {
        return getString(columnName);
    }

    @Override
    public Reader getNCharacterStream(final int columnIndex) throws SQLException
    {
        return getCharacterStream(columnIndex);
    }

    @Override
    public Reader getNCharacterStream(final String columnName) throws SQLException
    {
        return getCharacterStream(columnName);
    }

    @Override
    public void updateNCharacterStream(final int columnIndex, final Reader reader, final long length) throws SQLException
    {
        update();
    }

    @Override
    public void updateNCharacterStream(final String columnName, final Reader reader, final long length) throws SQLException
    {
        update();
    }

    @Override
    public void updateAsciiStream(final int columnIndex, final InputStream inputStream, final long length) throws SQLException
    {
        update();
    }

    @Override
    public void updateBinaryStream(final int columnIndex, final InputStream inputStream, final long length) throws SQLException
    {
        update();
    }

    @Override
    public void updateCharacterStream(final int columnIndex, final Reader reader, final long length) throws SQLException
    {
        update();
    }

    @Override
    public void updateAsciiStream(final String columnName, final InputStream inputStream, final long length) throws SQLException
    {
        update();
    }

    @Override
    public void updateBinaryStream(final String columnName, final InputStream inputStream, final long length) throws SQLException
    {
        update();
    }

    @Override
    public void updateCharacterStream(final String columnName, final Reader reader, final long length) throws SQLException
    {
        update();
    }

    @Override
    public void updateBlob(final int columnIndex, final InputStream inputStream, final long length) throws SQLException
    {
        update();
    }

    @Override
    public void updateBlob(final String columnName, final InputStream inputStream, final long length) throws SQLException
    {
        update();
    }

    @Override
    public void updateClob(final int columnIndex, final Reader reader, final long length) throws SQLException
    {
        update();
    }

    @Override
    public void updateClob(final String columnName, final Reader reader, final long length) throws SQLException
    {
        update();
    }

    @Override
    public void updateNClob(final int columnIndex, final Reader reader, final long length) throws SQLException
    {
        update();
    }

    @Override
    public void updateNClob(final String columnName, final Reader reader, final long length) throws SQLException
    {
        update();
    }

    @Override
    public void updateNCharacterStream(final int columnIndex, final Reader reader) throws SQLException
    {
        update();
    }

    @Override
    public void updateNCharacterStream(final String columnName, final Reader reader) throws SQLException
    {
        update();
    }

    @Override
    public void updateAsciiStream(final int columnIndex, final InputStream inputStream) throws SQLException
    {
        update();
    }

    @Override
    public void updateBinaryStream(final int columnIndex, final InputStream inputStream) throws SQLException
    {
        update();
    }

    @Override
    public void updateCharacterStream(final int columnIndex, final Reader reader) throws SQLException
    {
        update();
    }

    @Override
    public void updateAsciiStream(final String columnName, final InputStream inputStream) throws SQLException
    {
        update();
    }

    @Override
    public void updateBinaryStream(final String columnName, final InputStream inputStream) throws SQLException
    {
        update();
    }

    @Override
    public void updateCharacterStream(final String columnName, final Reader reader) throws SQLException
    {
        update();
    }

    @Override
    public void updateBlob(final int columnIndex, final InputStream inputStream) throws SQLException
    {
        update();
    }

    @Override
    public void updateBlob(final String columnName, final InputStream inputStream) throws SQLException
    {
        update();
    }

    @Override
    public void updateClob(final int columnIndex, final Reader reader) throws SQLException
    {
        update();
    }

    @Override
    public void updateClob(final String columnName, final Reader reader) throws SQLException
    {
        update();
    }

    @Override
    public void updateNClob(final int columnIndex, final Reader reader) throws SQLException
    {
        update();
    }

    @Override
    public void updateNClob(final String columnName, final Reader reader) throws SQLException
    {
        update();
    }

    /**
     * Returns null for every requested class. isWrapperFor correspondingly returns false for all
     * classes.
     */
    @Override
    public <T> T unwrap(final Class<T> tClass) throws SQLException
    {
        return null;
    }

    @Override
    public boolean isWrapperFor(final Class<?> aClass) throws SQLException
    {
        return false;
    }

    @Override
    public RowId getRowId(final int columnIndex) throws SQLException
    {
        return (RowId) getObject(columnIndex);
    }

    @Override
    public RowId getRowId(final String columnName) throws SQLException
    {
        return (RowId) getObject(columnName);
    }

    @Override
    public void updateRowId(final int columnIndex, final RowId rowId) throws SQLException
    {
        update();
    }

    @Override
    public void updateRowId(final String columnName, final RowId rowId) throws SQLException
    {
        update();
    }

    @Override
    public void updateNClob(final int columnIndex, final NClob nClob) throws SQLException
    {
        update();
    }

    @Override
    public void updateNClob(final String columnName, final NClob nClob) throws SQLException
    {
        update();
    }

    @Override
    public NClob getNClob(final int columnIndex) throws SQLException
    {
        return (NClob) getObject(columnIndex);
    }

    @Override
    public NClob getNClob(final String columnName) throws SQLException
    {
        return (NClob) getObject(columnName);
    }

    @Override
    public SQLXML getSQLXML(final int columnIndex) throws SQLException
    {
        return (SQLXML) getObject(columnIndex);
    }

    @Override
    public SQLXML getSQLXML(final String columnName) throws SQLException
    {
        return (SQLXML) getObject(columnName);
    }

    @Override
    public void updateSQLXML(final int columnIndex, final SQLXML sqlxml) throws SQLException
    {
        update();
    }

    @Override
    public void updateSQLXML(final String columnName, final SQLXML sqlxml) throws SQLException
    {
        update();
    }
}
