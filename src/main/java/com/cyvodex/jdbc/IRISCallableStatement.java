/*
 * Implements JDBC CallableStatement on top of IRISPreparedStatement: it binds stored-procedure
 * inputs by position or name and reads output values back from outputParameterList. Two
 * bookkeeping paths coexist. When execParams is set, registration, named binding and positional
 * getters resolve a Parameter from it, and positional getters forward to the named getters by
 * parm.name. Otherwise the parameters set maps a position or name to a descriptor with the
 * declared type and to a slot offset in outputParameterList. Long character and binary outputs
 * hold reference strings that are opened, using the connection and serverCursorNumber, as
 * IRISInputStream, IRISReader, IRISBlob, IRISClob or IRISNClob objects. A result-set output
 * becomes a new forward-only statement on the same connection. Every N-prefixed method first
 * requires a Unicode server, and URL, array, ref, row id, SQLXML and typed or mapped getObject
 * throw SQLFeatureNotSupportedException.
 */
package com.cyvodex.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * The API for executing IRIS stored procedures.
 *
 * @see java.sql.CallableStatement
 */
public final class IRISCallableStatement extends IRISPreparedStatement implements CallableStatement {

    /** Type code of an output parameter that holds a result set. */
    static final int RESULT_SET_TYPE = -51;

    /**
     * Constructor
     *
     * @param sql param
     * @param con param
     */
    IRISCallableStatement(IRISConnection con, String sql) throws SQLException {
        // Callable statements built from SQL text are opened TYPE_FORWARD_ONLY and
        // CONCUR_READ_ONLY; the last argument goes to the superclass as null.
        super(con, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, sql, null);
    }

    /**
     * Constructor
     *
     * @param sql param
     * @param con param
     */
    IRISCallableStatement(IRISConnection con, String sql, int statementType, long paramCount) throws SQLException {
        // This variant carries a statement type and a parameter count on to the superclass; the
        // cursor type is forward-only here too.
        super(con, ResultSet.TYPE_FORWARD_ONLY, sql, statementType, paramCount);
    }

    /**
     * Constructor
     *
     * @param con param
     */
    IRISCallableStatement(IRISConnection con) throws SQLException {
        // Passes only the connection, so no SQL text or cursor settings reach the superclass from
        // this constructor.
        super(con);
    }

    @Override // CallableStatement
    public synchronized void registerOutParameter(int param, int sqlType) throws SQLException {
        // Registration does not read sqlType; it only marks the parameter as an output. With
        // execParams set, the Parameter is updated in place with scale -1. Otherwise the caller's
        // 1-based position is first mapped to the internal index that setParameterMode expects.
        if (execParams != null) {
            setExecParamMode(param, -1);
        } else {
            setParameterMode(parameters.getUserParameterIndex(param));
        }
    }

    @Override // CallableStatement
    public void registerOutParameter(int param, int sqlType, int scale) throws SQLException {
        // Same two paths as the two-argument form, but the caller's scale is recorded instead of
        // -1.
        if (execParams != null) {
            setExecParamMode(param, scale);
        } else {
            setParameterModeAndScale(parameters.getUserParameterIndex(param), scale);
        }
    }

    @Override // CallableStatement
    public boolean wasNull() throws SQLException {
        // Returns outputParameterList.isNull(), the same flag the getters in this class consult
        // after a read to turn a value into null; call it right after the getter whose value it
        // should describe.
        return outputParameterList.isNull();
    }

    @Override // CallableStatement
    public boolean getBoolean(int param) throws SQLException {
        // When execParams is set, the position is resolved to a Parameter and the call is
        // forwarded to the named getter with parm.name, so the value is then located by name; most
        // positional getters below repeat this pattern.
        if (execParams != null) {
            Parameter parm = getExecParam(param);
            return getBoolean(parm.name);
        }
        // getUserListOffset maps the caller's 1-based position straight to the value's slot in
        // outputParameterList.
        return outputParameterList.getBoolean(parameters.getUserListOffset(param));
    }

    @Override // CallableStatement
    public byte getByte(int param) throws SQLException {
        if (execParams != null) {
            Parameter parm = getExecParam(param);
            return getByte(parm.name);
        }
        return outputParameterList.getOneByte(parameters.getUserListOffset(param));
    }

    @Override // CallableStatement
    public short getShort(int param) throws SQLException {
        if (execParams != null) {
            Parameter parm = getExecParam(param);
            return getShort(parm.name);
        }
        return outputParameterList.getShort(parameters.getUserListOffset(param));
    }

    @Override // CallableStatement
    public int getInt(int param) throws SQLException {
        if (execParams != null) {
            Parameter parm = getExecParam(param);
            return getInt(parm.name);
        }
        return outputParameterList.getInt(parameters.getUserListOffset(param));
    }

    @Override // CallableStatement
    public long getLong(int param) throws SQLException {
        if (execParams != null) {
            Parameter parm = getExecParam(param);
            return getLong(parm.name);
        }
        return outputParameterList.getLong(parameters.getUserListOffset(param));
    }

    @Override // CallableStatement
    public float getFloat(int param) throws SQLException {
        // Reads through getDouble, which also handles the execParams path, then narrows to float,
        // so digits beyond float precision are lost; for example the double 0.1 becomes the
        // nearest float, 0.1f.
        return ((float) getDouble(param));
    }

    @Override // CallableStatement
    public double getDouble(int param) throws SQLException {
        if (execParams != null) {
            Parameter parm = getExecParam(param);
            return getDouble(parm.name);
        }
        return outputParameterList.getDouble(parameters.getUserListOffset(param));
    }

    @Override // CallableStatement
    @Deprecated
    public BigDecimal getBigDecimal(int param, int scale) throws SQLException {
        if (execParams != null) {
            Parameter parm = getExecParam(param);
            // On this path the scale argument is dropped and the named getter uses the parameter's
            // stored scale instead; without execParams the caller's scale goes to
            // outputParameterList.getBigDecimal.
            return getBigDecimal(parm.name);
        }
        return outputParameterList.getBigDecimal(parameters.getUserListOffset(param), scale);
    }

    @Override // CallableStatement
    public String getString(int param) throws SQLException {
        if (execParams != null) {
            Parameter parm = getExecParam(param);
            return getString(parm.name);
        }
        // The conversion depends on the declared type in the parameter's entry, not on what the
        // slot holds.
        Parameter p = parameters.getUserParameter(param);

        String str;
        switch (p.type) {
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.FLOAT: {
            // Decimal types are rebuilt with the parameter's scale and precision, then printed
            // with toPlainString so no exponent appears: a value of 1E+3 yields "1000" rather than
            // "1E+3". A null BigDecimal stays a null String.
            BigDecimal bd = outputParameterList.getBigDecimalScale(parameters.getUserListOffset(param), p.scale,
                    p.precision, true);
            if (bd == null) {
                str = null;
            } else {
                str = bd.toPlainString();
            }
            break;
        }

        case Types.LONGVARBINARY: {
            // For long binary values the slot holds a reference string to server-side data. Its
            // bytes, with the connection and serverCursorNumber, open an IRISInputStream whose
            // whole content is returned as a string, and try-with-resources closes the stream once
            // it has been read.
            String oid = outputParameterList.getString(parameters.getUserListOffset(param));
            if (oid == null) {
                str = null;
                break;
            }
            try (IRISInputStream x = new IRISInputStream(connection, oid.getBytes(), serverCursorNumber, 1)) {
                if (x.isNull()) {
                    str = null;
                } else {
                    str = x.toUnicodeString();
                }
            } catch (Exception ex) {
                // Any failure, including an SQLException from the stream, is rethrown as a new
                // SQLException that carries only the message text.
                throw new SQLException(ex.getMessage());
            }
            break;
        }

        case Types.LONGVARCHAR: {
            String oid = outputParameterList.getString(parameters.getUserListOffset(param));
            if (oid == null) {
                str = null;
                break;
            }
            // Long character values are read the same way through an IRISReader, so the result is
            // the full text held on the server, not the reference string.
            try (IRISReader x = new IRISReader(connection, oid.getBytes(), serverCursorNumber)) {
                if (x.isNull()) {
                    str = null;
                } else {
                    str = x.toUnicodeString();
                }
            } catch (Exception ex) {
                throw new SQLException(ex.getMessage());
            }
            break;
        }

        case Types.DOUBLE:
            // getDouble returns a primitive, so NULL can only be seen through isNull afterwards;
            // without the check a NULL output would be printed as whatever number getDouble
            // returned. A value of 2.5 gives "2.5" from String.valueOf.
            double dbl = getDouble(param);
            if (outputParameterList.isNull()) {
                str = null;
            } else {
                str = String.valueOf(dbl);
            }
            break;

        default:
            // Other types, CHAR and VARCHAR among them, return the slot's string as stored.
            str = outputParameterList.getString(parameters.getUserListOffset(param));
        }
        return str;
    }

    @Override // CallableStatement
    public byte[] getBytes(int param) throws SQLException {
        if (execParams != null) {
            Parameter parm = getExecParam(param);
            return getBytes(parm.name);
        }
        // The declared type decides whether the slot holds the bytes themselves or a reference to
        // server-side data.
        final int origType = getUserParameterType(param);
        byte[] b = null;

        if (origType == Types.LONGVARBINARY || origType == Types.LONGVARCHAR) {
            // the value is a reference to a server-side stream
            String oid = outputParameterList.getString(parameters.getUserListOffset(param));
            if (oid == null) {
                b = null;
            }

            else {
                // The reference is opened as an IRISInputStream and read fully with toByte; a
                // stream reporting isNull yields null.
                try (IRISInputStream x = new IRISInputStream(connection, oid.getBytes(), serverCursorNumber, 1)) {
                    if (x.isNull()) {
                        b = null;
                    } else {
                        b = x.toByte();
                    }
                } catch (Exception ex) {
                    throw new SQLException(ex.getMessage());
                }

            }
        }

        else { // e.g Types.VARBINARY

            // Short binary values such as BINARY and VARBINARY are read from the list as a byte
            // array directly.
            b = outputParameterList.getByteArray(parameters.getUserListOffset(param));
        }
        return b;
    }

    @Override // CallableStatement
    public Date getDate(int param) throws SQLException {
        if (execParams != null) {
            Parameter parm = getExecParam(param);
            return getDate(parm.name);
        }
        return outputParameterList.getDate(parameters.getUserListOffset(param));
    }

    @Override // CallableStatement
    public Time getTime(int param) throws SQLException {
        if (execParams != null) {
            Parameter parm = getExecParam(param);
            return getTime(parm.name);
        }
        return outputParameterList.getTime(parameters.getUserListOffset(param));
    }

    @Override // CallableStatement
    public Timestamp getTimestamp(int param) throws SQLException {
        if (execParams != null) {
            Parameter parm = getExecParam(param);
            return getTimestamp(parm.name);
        }
        return outputParameterList.getTimestamp(parameters.getUserListOffset(param));
    }

    @Override // CallableStatement
    public synchronized Object getObject(int param) throws SQLException {
        if (execParams != null) {
            Parameter parm = getExecParam(param);
            return getObject(parm.name);
        }
        // The position is resolved once to the internal index, which yields both the descriptor
        // with the declared type and the list offset that most cases use.
        int index = parameters.getUserParameterIndex(param);
        Descriptor desc = parameters.get(index);
        int offset = parameters.getListOffset(index);
        Object obj;
        switch (desc.type) {
            case Types.BIT: obj = outputParameterList.getBoolean(offset); break;

            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER: obj = outputParameterList.getInt(offset); break;

            case Types.BIGINT: obj = outputParameterList.getLong(offset); break;

            case Types.NUMERIC: obj = outputParameterList.getBigDecimal(offset, desc.scale); break;

            case Types.DOUBLE: obj = outputParameterList.getDouble(offset); break;

            case Types.CHAR:
            case Types.VARCHAR: obj = outputParameterList.getString(offset); break;

            case Types.BINARY:
            case Types.VARBINARY: obj = outputParameterList.getByteArray(offset); break;

            // Long types return open streams rather than their content; these come from
            // getCharacterStream and getBinaryStream with the user position, which repeat the
            // lookup.
            case Types.LONGVARCHAR: obj = getCharacterStream(param); break;

            case Types.LONGVARBINARY: obj = getBinaryStream(param); break;

            case Types.DATE: obj = outputParameterList.getDate(offset); break;

            case Types.TIME: obj = outputParameterList.getTime(offset); break;

            case Types.TIMESTAMP: obj = outputParameterList.getTimestamp(offset); break;

            case RESULT_SET_TYPE:
                // The slot holds a reference string for a server result set; getResultSet opens it
                // as a new forward-only ResultSet, or returns null when the reference is null.
                obj = getResultSet(outputParameterList.getString(offset));
            break;

            // STRUCT is rejected with SQLState IM001 rather than falling through to the string
            // default.
            case Types.STRUCT: throw new SQLException("java.sql.Types.STRUCT not supported.", "IM001");

            default: obj = outputParameterList.getString(offset);
        }

        // Whatever branch ran, an output read as NULL is replaced by null here, so a boxed
        // primitive is not returned for a NULL value.
        if (outputParameterList.isNull()) {
            obj = null;
        }
        return obj;
    }

    @Override
    final synchronized void prepare(String sql, StatementType statementType, long paramCount) throws SQLException {
        // getCachedInfo is keyed on the sqlText field, read after preparse has run; only on a
        // cache miss is prepareStoredProcedure called, so a repeated call with the same text
        // reuses the cached information.
        preparse(sql, statementType, paramCount);
        if (!getCachedInfo(sqlText)) {
            prepareStoredProcedure();
        }
    }

    @Override
    final synchronized void prepare(String sql) throws SQLException {
        // Same cache check for the form without statement type or parameter count.
        preparse(sql);
        if (!getCachedInfo(sqlText)) {
            prepareStoredProcedure();
        }
    }

    /**
     * Return a (forward-only) ResultSet for the server result set object referenced by oref.
     */
    private synchronized ResultSet getResultSet(String oref) throws SQLException {

        // A null reference makes this return null without any server request.
        if (oref == null) {return null;}
        // The new statement carries no SQL of its own; it supplies the output and input channels
        // and cursor state that the result set reads from.
        IRISStatement is = new IRISStatement(connection, ResultSet.TYPE_FORWARD_ONLY,
                                            ResultSet.CONCUR_READ_ONLY, null);
        // The request, a header followed by the reference and a 0, is sent with the current
        // message count. Its reply is read while the connection's messageCount monitor is held, so
        // for code that locks the same object no other message is sent or read in between.
        synchronized(connection.messageCount) {
            is.output.wire.writeHeader(serverCursorNumber, IRISConnection.GET_RESULT_SET_OBJECT);
            is.output.wire.set(oref);
            is.output.wire.set(0);
            is.output.send(connection.messageCount.getCount());
            // readMessage returns an SQL code that is compared with 100, and the column metadata
            // is then parsed from the same reply before the lock is released.
            int lastSql = is.input.readMessage(this, 0, 100);
            if (lastSql == 100) {
                // 100: no more rows to fetch
                is.fetchDone = true;
            }
            is.columnInfo(is.input.wire);
        }
        IRISResultSet rs = new IRISResultSet(is, oref);
        // A fetch request goes out only when rows remain, and the connection reads its reply before
        // another. The statement then holds the result set through a weak reference only, so it
        // does not keep an unused result set alive.
        if (!is.fetchDone) {
            rs.requestFetch(connection.messageCount.getCount());
            is.weakResultSetReference = new WeakReference<>(rs);
            connection.activeFetchStatement = is;
        }
        return rs;
    }

    @Override // CallableStatement
    public BigDecimal getBigDecimal(int param) throws SQLException {
        if (execParams != null) {
            Parameter parm = getExecParam(param);
            return getBigDecimal(parm.name);
        }
        // param is reused to hold the internal index, so from here on it is no longer the caller's
        // position.
        param = parameters.getUserParameterIndex(param);
        Parameter p = parameters.get(param);

        BigDecimal obj;

        // Both branches read with the parameter's stored scale and precision; only the last
        // argument differs, true for NUMERIC, DECIMAL and FLOAT and false for any other declared
        // type.
        switch (p.type) {
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.FLOAT:
            obj = outputParameterList.getBigDecimalScale(parameters.getListOffset(param), p.scale, p.precision, true);
            break;
        default:
            obj = outputParameterList.getBigDecimalScale(parameters.getListOffset(param), p.scale, p.precision, false);
            break;
        }

        return obj;

    }

    @Override // CallableStatement
    public Date getDate(int param, Calendar cal) throws SQLException {
        // Calendar variants follow the same two paths and pass cal through to the list reader, or
        // to the named getter when execParams is set.
        if (execParams != null) {
            Parameter parm = getExecParam(param);
            return getDate(parm.name, cal);
        }
        return outputParameterList.getDate(parameters.getUserListOffset(param), cal);
    }

    @Override // CallableStatement
    public Time getTime(int param, Calendar cal) throws SQLException {
        if (execParams != null) {
            Parameter parm = getExecParam(param);
            return getTime(parm.name, cal);
        }
        return outputParameterList.getTime(parameters.getUserListOffset(param), cal);
    }

    @Override // CallableStatement
    public Timestamp getTimestamp(int param, Calendar cal) throws SQLException {
        if (execParams != null) {
            Parameter parm = getExecParam(param);
            return getTimestamp(parm.name, cal);
        }
        return outputParameterList.getTimestamp(parameters.getUserListOffset(param), cal);
    }

    @Override // CallableStatement
    public void registerOutParameter(int paramIndex, int sqlType, String typeName) throws SQLException {
        if (execParams != null) {
            setExecParamMode(paramIndex, -1);
        } else {
            // Without execParams only STRUCT, DISTINCT, JAVA_OBJECT and REF are refused, with
            // SQLState IM001; every other type goes to the two-argument form and typeName is
            // ignored. With execParams no type is checked.
            if (sqlType != Types.STRUCT && sqlType != Types.DISTINCT &&
                    sqlType != Types.JAVA_OBJECT && sqlType != Types.REF) {
                registerOutParameter(paramIndex, sqlType);
            } else {
                throw new SQLException("Type not supported: " + sqlType, "IM001");
            }
        }
    }

    @Override // CallableStatement
    public Array getArray(int i) throws SQLException {
        // Array, Ref and map-based getObject outputs are not supported and throw
        // SQLFeatureNotSupportedException.
        throw new SQLFeatureNotSupportedException();
    }

    @Override // CallableStatement
    public Ref getRef(int i) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override // CallableStatement
    public Object getObject(int i, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override // CallableStatement
    public Blob getBlob(int i) throws SQLException {
        if (execParams != null) {
            Parameter parm = getExecParam(i);
            return getBlob(parm.name);
        }
        final int origType = getUserParameterType(i);
        Blob iblob;
        // Only a LONGVARBINARY parameter can be read as a Blob; any other declared type throws
        // SQLState 07006 with vendor code 7006.
        if (origType == Types.LONGVARBINARY) {
            String str = outputParameterList.getString(parameters.getUserListOffset(i));
            if (str == null) {
                iblob = null;
            } else {
                // The slot's reference string is turned into bytes with the platform default
                // charset and wrapped as an IRISBlob, and a Blob whose isNull is true is returned
                // as null.
                iblob = new IRISBlob(connection, str.getBytes(), serverCursorNumber);
                if (((IRISBlob) iblob).isNull()) {
                    iblob = null;
                }
            }
        } else {
            throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
        }
        return iblob;
    }

    @Override // CallableStatement
    public Clob getClob(int i) throws SQLException {
        if (execParams != null) {
            Parameter parm = getExecParam(i);
            return getClob(parm.name);
        }
        final int origType = getUserParameterType(i);
        Clob iclob;
        if (origType == Types.LONGVARCHAR) {
            String str = outputParameterList.getString(parameters.getUserListOffset(i));
            if (str == null) {
                iclob = null;
            } else {
                // Same rule for Clob: only LONGVARCHAR, built from the reference bytes and
                // serverCursorNumber, with an isNull Clob returned as null.
                iclob = new IRISClob(connection, str.getBytes(), serverCursorNumber);
                if (((IRISClob) iclob).isNull()) {
                    iclob = null;
                }
            }
        } else {
            throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
        }
        return iclob;
    }

    private void setExecParamMode(int paramIndex, int scale) throws SQLException {
        Parameter parm = getExecParam(paramIndex);
        // The mode becomes OUTPUT only from UNKNOWN or OUTPUT, and any other mode, such as
        // INPUT_OUTPUT, is left as it was. The parameter is marked bound in every case and its
        // scale overwritten, with -1 when the caller gave none.
        if (parm.mode == Parameter.ParameterMode.UNKNOWN || parm.mode == Parameter.ParameterMode.OUTPUT)
            parm.mode = Parameter.ParameterMode.OUTPUT;
        parm.bound = true;
        parm.scale = scale;
    }

    private void setExecParamMode(String paramName, int scale) throws SQLException {
        Parameter parm = getExecParamByName(paramName);
        // By name, the mode is set to INPUT_OUTPUT whatever it was before, unlike the positional
        // form.
        parm.mode = Parameter.ParameterMode.INPUT_OUTPUT;
        parm.bound = true;
        parm.scale = scale;
    }

    /**
     * This is the shared binder for all named setters. extra is a Calendar or a scale, or null.
     */
    private void setNamedGeneric(String param, Object value, Object extra) throws SQLException {
        // With execParams the value is stored on the Parameter as given; extra, whether a Calendar
        // or a scale, is not kept on this path.
        if (execParams != null) {
            Parameter parm = getExecParamByName(param);
            parm.value = value;
            parm.bound = true;
        } else {
            // Locking parameters keeps the lookup, type check and bind together against other
            // threads that lock the same object.
            synchronized (parameters) {
                Parameter par = parameters.get(param);
                // A LONGVARCHAR or LONGVARBINARY parameter given a plain value such as a String or
                // byte array is routed through the positional setObject with the user parameter
                // number instead of bind; values already wrapped as StreamWrapper bind directly.
                if ((par.type == Types.LONGVARCHAR || par.type == Types.LONGVARBINARY)
                        && !(value instanceof StreamWrapper)) {
                    setObject(parameters.getUserParameterNumber(param), value);
                } else {
                    // Everything else is bound on the Parameter together with extra and
                    // parameterSets.
                    par.bind(value, extra, parameterSets);
                }
            }
        }
    }

    @Override // CallableStatement
    public void registerOutParameter(String param, int sqlType) throws SQLException {
        // Named registration resolves the name with getParameterIndex; sqlType is not read on
        // either path.
        if (execParams != null) {
            setExecParamMode(param, -1);
        } else {
            setParameterMode(parameters.getParameterIndex(param));
        }

    }

    @Override // CallableStatement
    public void registerOutParameter(String param, int sqlType, int scale) throws SQLException {
        if (execParams != null) {
            setExecParamMode(param, scale);
        } else {
            setParameterModeAndScale(parameters.getParameterIndex(param), scale);
        }
    }

    @Override // CallableStatement
    public void registerOutParameter(String param, int sqlType, String typeName) throws SQLException {
        // typeName and sqlType are both unused here, and unlike the positional three-argument form
        // no type is refused.
        if (execParams != null) {
            setExecParamMode(param, -1);
        } else {
            setParameterMode(parameters.getParameterIndex(param));
        }
    }

    @Override // CallableStatement
    public void setNull(String param, int sqlType) throws SQLException {
        // sqlType is not passed on; the parameter is bound with a null value.
        setNamedGeneric(param, null, null);
    }

    @Override // CallableStatement
    public void setNull(String param, int sqlType, String typeName) throws SQLException {
        setNamedGeneric(param, null, null);
    }

    @Override // CallableStatement
    public void setBoolean(String param, boolean x) throws SQLException {
        // Primitive values are autoboxed, so setNamedGeneric and bind receive a Boolean, Byte,
        // Short, Integer, Long, Float or Double.
        setNamedGeneric(param, x, null);
    }

    @Override // CallableStatement
    public void setByte(String param, byte x) throws SQLException {
        setNamedGeneric(param, x, null);
    }

    @Override // CallableStatement
    public void setShort(String param, short x) throws SQLException {
        setNamedGeneric(param, x, null);

    }

    @Override // CallableStatement
    public void setInt(String param, int x) throws SQLException {
        setNamedGeneric(param, x, null);

    }

    @Override // CallableStatement
    public void setLong(String param, long x) throws SQLException {
        setNamedGeneric(param, x, null);

    }

    @Override // CallableStatement
    public void setFloat(String param, float x) throws SQLException {
        setNamedGeneric(param, x, null);

    }

    @Override // CallableStatement
    public void setDouble(String param, double x) throws SQLException {
        setNamedGeneric(param, x, null);

    }

    @Override // CallableStatement
    public void setBigDecimal(String param, BigDecimal x) throws SQLException {
        setNamedGeneric(param, x, null);
    }

    @Override // CallableStatement
    public void setString(String param, String x) throws SQLException {
        setNamedGeneric(param, x, null);
    }

    @Override // CallableStatement
    public void setBytes(String param, byte[] x) throws SQLException {
        setNamedGeneric(param, x, null);
    }

    @Override // CallableStatement
    public void setDate(String param, Date x) throws SQLException {
        setNamedGeneric(param, x, null);
    }

    @Override // CallableStatement
    public void setTime(String param, Time x) throws SQLException {
        setNamedGeneric(param, x, null);
    }

    @Override // CallableStatement
    public void setTimestamp(String param, Timestamp x) throws SQLException {
        setNamedGeneric(param, x, null);
    }

    @Override // CallableStatement
    public void setAsciiStream(String param, InputStream x, int length) throws SQLException {
        // A null stream binds a null value instead of a wrapper.
        if (x == null) {
            setNamedGeneric(param, null, null);
        } else {
            // mark is called only when the stream supports it, recording the current position
            // before the wrapper takes the stream.
            if (x.markSupported()) {
                x.mark(0);
            }
            // The wrapper carries the stream, a kind code (0 here, 1 from the binary setters, 4
            // from the character setters) and the length. Because it is a StreamWrapper, it skips
            // the setObject route in setNamedGeneric even for long types.
            setNamedGeneric(param, new StreamWrapper(x, 0, length), null);
        }
    }

    @Override // CallableStatement
    public void setBinaryStream(String param, InputStream x, int length) throws SQLException {
        if (x == null) {
            setNamedGeneric(param, null, null);
        } else {
            // A binary stream cannot feed a LONGVARCHAR parameter; the type is checked before the
            // stream is marked or wrapped, and the refusal carries SQLState S1000.
            if (parameters.get(param).type == Types.LONGVARCHAR) {
                throw new SQLException(
                        "Unsupported type conversion: (binary) InputStream to java.sql.Types.LONGVARCHAR.",
                        "S1000");
            } else {
                if (x.markSupported()) {
                    x.mark(0);
                }
                setNamedGeneric(param, new StreamWrapper(x, 1, length), null);
            }
        }
    }

    @Override // CallableStatement
    public void setObject(String param, Object x, int targetSqlType, int scale) throws SQLException {
        if (x == null) {
            setNamedGeneric(param, null, null);
        } else {
            // The scale is kept only for DECIMAL and NUMERIC targets and travels as the boxed
            // extra: setObject("amt", 12.345, Types.NUMERIC, 2) gives bind an extra of 2, while
            // the same call with Types.VARCHAR gives null. targetSqlType is otherwise not used.
            if (targetSqlType == Types.DECIMAL || targetSqlType == Types.NUMERIC) {
                setNamedGeneric(param, x, scale);
            } else {
                setNamedGeneric(param, x, null);
            }
        }
    }

    @Override // CallableStatement
    public void setObject(String param, Object x, int targetSqlType) throws SQLException {
        // targetSqlType is not used; the value binds as given.
        setNamedGeneric(param, x, null);
    }

    @Override // CallableStatement
    public void setObject(String param, Object x) throws SQLException {
        setNamedGeneric(param, x, null);
    }

    @Override // CallableStatement
    public void setCharacterStream(String param, Reader x, int length) throws SQLException {
        if (x == null) {
            setNamedGeneric(param, null, null);
        } else {
            // Readers are wrapped with kind code 4 and the given length, and a null reader binds a
            // null value.
            setNamedGeneric(param, new StreamWrapper(x, 4, length), null);
        }
    }

    @Override // CallableStatement
    public void setDate(String param, Date x, Calendar cal) throws SQLException {
        // The Calendar is handed to bind as extra; on the execParams path it is not kept.
        setNamedGeneric(param, x, cal);
    }

    @Override // CallableStatement
    public void setTime(String param, Time x, Calendar cal) throws SQLException {
        setNamedGeneric(param, x, cal);
    }

    @Override // CallableStatement
    public void setTimestamp(String param, Timestamp x, Calendar cal) throws SQLException {
        setNamedGeneric(param, x, cal);
    }

    /////////////////////////////
    /////// Get methods //////////
    /////////////////////////////
    @Override // CallableStatement
    public String getString(String param) throws SQLException {
        // Reads the raw slot first and returns null for a null string before looking at the type.
        // For declared types other than the two long ones, the stored string is returned as is,
        // without the decimal or DOUBLE formatting done by the positional getString.
        int index = parameters.getParameterIndex(param);
        String str = outputParameterList.getString(parameters.getListOffset(index));

        if (str == null) {
            return null;
        }

        final int origType = parameters.get(index).type;

        if (origType == Types.LONGVARBINARY) {
            // The string is a reference to server-side data: it is opened as a stream and read in
            // full, and any failure is rethrown as an SQLException carrying only the message.
            try (IRISInputStream x = new IRISInputStream(connection, str.getBytes(), serverCursorNumber, 1)) {
                if (x.isNull()) {
                    str = null;
                } else {
                    str = x.toUnicodeString();
                }
            } catch (Exception ex) {
                throw new SQLException(ex.getMessage());
            }
        }

        else if (origType == Types.LONGVARCHAR) { // get the string from the reader
            try (IRISReader x = new IRISReader(connection, str.getBytes(), serverCursorNumber)) {
                if (x.isNull()) {
                    str = null;
                } else {
                    str = x.toUnicodeString();
                }
            } catch (Exception ex) {
                throw new SQLException(ex.getMessage());
            }
        }

        return str;
    }

    @Override // CallableStatement
    public boolean getBoolean(String param) throws SQLException {
        // Named getters resolve the name with getListOffset and read the list directly; unlike the
        // positional getters they do not consult execParams.
        return outputParameterList.getBoolean(parameters.getListOffset(param));
    }

    @Override // CallableStatement
    public byte getByte(String param) throws SQLException {
        return outputParameterList.getOneByte(parameters.getListOffset(param));
    }

    @Override // CallableStatement
    public short getShort(String param) throws SQLException {
        return outputParameterList.getShort(parameters.getListOffset(param));
    }

    @Override // CallableStatement
    public int getInt(String param) throws SQLException {
        return outputParameterList.getInt(parameters.getListOffset(param));

    }

    @Override // CallableStatement
    public long getLong(String param) throws SQLException {
        return outputParameterList.getLong(parameters.getListOffset(param));

    }

    @Override // CallableStatement
    public float getFloat(String param) throws SQLException {
        // Reads a float from the list directly, whereas the positional getFloat narrows a double.
        return outputParameterList.getFloat(parameters.getListOffset(param));
    }

    @Override // CallableStatement
    public double getDouble(String param) throws SQLException {
        return outputParameterList.getDouble(parameters.getListOffset(param));
    }

    @Override // CallableStatement
    public byte[] getBytes(String param) throws SQLException {
        return outputParameterList.getByteArray(parameters.getListOffset(param));
    }

    @Override // CallableStatement
    public Date getDate(String param) throws SQLException {
        return outputParameterList.getDate(parameters.getListOffset(param));

    }

    @Override // CallableStatement
    public Time getTime(String param) throws SQLException {
        return outputParameterList.getTime(parameters.getListOffset(param));
    }

    @Override // CallableStatement
    public Timestamp getTimestamp(String param) throws SQLException {
        return outputParameterList.getTimestamp(parameters.getListOffset(param));
    }

    @Override // CallableStatement
    public Object getObject(String param) throws SQLException {
        // Resolves the name to an index once, giving the offset and the descriptor that the type
        // switch uses.
        int index = parameters.getParameterIndex(param);
        Object obj;
        int offset = parameters.getListOffset(index);
        Descriptor desc = parameters.get(index);

        switch (desc.type) {
        case Types.BIT:
            obj = Boolean.valueOf(outputParameterList.getBoolean(offset));
            break;

        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
            obj = Integer.valueOf(outputParameterList.getInt(offset));
            break;

        case Types.BIGINT:
            obj = Long.valueOf(outputParameterList.getLong(offset));
            break;

        case Types.BINARY:
        case Types.VARBINARY:
            obj = outputParameterList.getByteArray(offset);
            break;

        case Types.NUMERIC:
            obj = outputParameterList.getBigDecimal(offset, desc.scale);
            break;

        case Types.DOUBLE:
            obj = Double.valueOf(outputParameterList.getDouble(offset));
            break;

        case Types.CHAR:
        case Types.VARCHAR:
            obj = outputParameterList.getString(offset);
            break;

        // LONGVARCHAR is returned as a Reader from getCharacterStream. LONGVARBINARY has no case
        // here, so it comes back through the default as the stored string, unlike the positional
        // getObject.
        case Types.LONGVARCHAR:
            obj = getCharacterStream(param);
            break;

        case Types.DATE:
            obj = outputParameterList.getDate(offset);
            break;

        case Types.TIME:
            obj = outputParameterList.getTime(offset);
            break;

        case Types.TIMESTAMP:
            obj = outputParameterList.getTimestamp(offset);
            break;

        case RESULT_SET_TYPE:
            // A result-set output is opened the same way as in the positional form.
            obj = getResultSet(outputParameterList.getString(offset));
            break;

        case Types.STRUCT:
            throw new SQLException("java.sql.Types.STRUCT not supported.", "IM001");

        // DATALINK, and any type not listed, returns the slot's string.
        case Types.DATALINK:
        default:
            obj = outputParameterList.getString(offset);
        }

        // As in the positional form, an output read as NULL is returned as null whatever the
        // branch built.
        if (outputParameterList.isNull()) {
            obj = null;
        }
        return obj;
    }

    @Override // CallableStatement
    public BigDecimal getBigDecimal(String param) throws SQLException {
        // Uses getBigDecimal with the parameter's stored scale, not the getBigDecimalScale call of
        // the positional form, so the stored precision is not passed here.
        int index = parameters.getParameterIndex(param);
        Parameter p = parameters.get(index);
        int scale = p.scale;
        return outputParameterList.getBigDecimal(parameters.getListOffset(index), scale);
    }

    @Override // CallableStatement
    public Date getDate(String param, Calendar cal) throws SQLException {
        return outputParameterList.getDate(parameters.getListOffset(param), cal);
    }

    @Override // CallableStatement
    public Time getTime(String param, Calendar cal) throws SQLException {
        return outputParameterList.getTime(parameters.getListOffset(param), cal);
    }

    @Override // CallableStatement
    public Timestamp getTimestamp(String param, Calendar cal) throws SQLException {
        return outputParameterList.getTimestamp(parameters.getListOffset(param), cal);
    }

    @Override // CallableStatement
    public Blob getBlob(String param) throws SQLException {
        int index = parameters.getParameterIndex(param);
        final int origType = parameters.get(index).type;
        Blob iblob;
        // Same LONGVARBINARY-only rule as the positional getBlob, with the index resolved by name.
        if (origType == Types.LONGVARBINARY) {
            String str = outputParameterList.getString(parameters.getListOffset(index));
            if (str == null) {
                iblob = null;
            } else {
                iblob = new IRISBlob(connection, str.getBytes(), serverCursorNumber);
                if (((IRISBlob) iblob).isNull()) {
                    iblob = null;
                }
            }
        } else {
            throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
        }
        return iblob;
    }

    @Override // CallableStatement
    public Clob getClob(String param) throws SQLException {
        int index = parameters.getParameterIndex(param);
        final int origType = parameters.get(index).type;
        Clob iclob;
        // Only LONGVARCHAR parameters yield a Clob; a null reference, or a Clob reporting isNull,
        // comes back as null.
        if (origType == Types.LONGVARCHAR) {
            String str = outputParameterList.getString(parameters.getListOffset(index));
            if (str == null) {
                iclob = null;
            } else {
                iclob = new IRISClob(connection, str.getBytes(), serverCursorNumber);
                if (((IRISClob) iclob).isNull()) {
                    iclob = null;
                }
            }
        } else {
            throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
        }
        return iclob;
    }

    @Override // CallableStatement
    public URL getURL(String param) throws SQLException {
        // URL values are not supported for reading or writing.
        throw new SQLFeatureNotSupportedException();
    }

    @Override // CallableStatement
    public Array getArray(String param) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override // CallableStatement
    public Ref getRef(String param) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override // CallableStatement
    public Object getObject(String param, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override // CallableStatement
    public URL getURL(int i) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override // CallableStatement
    public void setURL(String param, URL val) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Get the value of a VARBINARY, LONGVARBINARY or LONGVARCHAR parameter as a stream of
     * uninterpreted bytes. The value for a LONGVARBINARY or LONGVARCHAR parameter is streamed
     * back from the server.
     *
     * <p> Use <code>close()</code> on the returned stream when you are done with it.
     *
     * @param param - the parameter to access, the first parameter is 1
     * @return a Java input stream containing a stream of uninterpreted bytes.
     * @see com.cyvodex.jdbc.IRISInputStream
     */
    public synchronized InputStream getBinaryStream(int param) throws SQLException {
        // With execParams the call moves to the named form, which does not check execParams again.
        if (execParams != null) {
            Parameter parm = getExecParam(param);
            return getBinaryStream(parm.name);
        }
        String str = outputParameterList.getString(parameters.getUserListOffset(param));

        // A null slot returns null before the declared type is checked, so a NULL output of an
        // unsupported type returns null rather than throwing.
        if (str == null) {
            return null;
        }
        IRISInputStream x;
        final int origType = getUserParameterType(param);

        switch (origType) {
            case Types.LONGVARCHAR:
            case Types.LONGVARBINARY:
                // Long types, character ones included, are read as uninterpreted bytes from the
                // server-side data named by the reference.
                x = new IRISInputStream(connection, str.getBytes(), serverCursorNumber, 1);
                break;
            case Types.VARBINARY:
                // VARBINARY content is fetched again through getBytes and wrapped locally together
                // with getMaxFieldSize; no server stream is opened.
                x = new IRISInputStream(getBytes(param), 1, origType, getMaxFieldSize());
                break;
            default:
                throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
        }

        // A stream reporting isNull is returned as null.
        if (x.isNull()) {
            return null;
        }
        return x;
    }

    /**
     * Get the value of a VARBINARY, LONGVARBINARY or LONGVARCHAR parameter as a stream of
     * uninterpreted bytes. The value for a LONGVARBINARY or LONGVARCHAR parameter is streamed
     * back from the server.
     *
     * <p> Use <code>close()</code> on the returned stream when you are done with it.
     *
     * @param param - name of the parameter to access
     * @return a Java input stream containing a stream of uninterpreted bytes.
     * @see com.cyvodex.jdbc.IRISInputStream
     */
    public synchronized InputStream getBinaryStream(String param) throws SQLException {

        int origType;

        int index = parameters.getParameterIndex(param);
        String str = outputParameterList.getString(parameters.getListOffset(index));

        if (str == null) {
            return null;
        }
        IRISInputStream x;
        origType = parameters.get(index).type;
        switch (origType) {
            case Types.LONGVARCHAR:
            case Types.LONGVARBINARY:
                x = new IRISInputStream(connection, str.getBytes(), serverCursorNumber, 1);
                break;
            case Types.VARBINARY:
                // getBytes(String) reads the slot as a byte array, the same data the positional
                // path wraps.
                x = new IRISInputStream(getBytes(param), 1, origType, getMaxFieldSize());
                break;
            default:
                throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
        }
        if (x.isNull()) {
            return null;
        }
        return x;
    }

    /**
     * Get the value of a VARCHAR, VARBINARY, LONGVARCHAR or LONGVARBINARY parameter as a stream of
     * characters. The value for a LONGVARCHAR or LONGVARBINARY parameter is streamed back from
     * the server.
     *
     * <p> Use <code>close()</code> on the returned reader when you are done with it.
     *
     * @param param - the parameter to access, the first parameter is 1
     * @return a Java reader containing a stream of characters.
     * @see com.cyvodex.jdbc.IRISReader
     */
    @Override // CallableStatement
    public synchronized Reader getCharacterStream(int param) throws SQLException {
        if (execParams != null) {
            Parameter parm = getExecParam(param);
            return getCharacterStream(parm.name);
        }
        String str = outputParameterList.getString(parameters.getUserListOffset(param));
        if (str == null) {
            return null;
        }
        IRISReader x;
        final int origType = getUserParameterType(param);

        // VARCHAR and VARBINARY values are already in the slot, so the reader wraps the string
        // itself; long types open a reader over server-side data. Any other type throws SQLState
        // 07006.
        switch (origType) {
            case Types.VARBINARY:
            case Types.VARCHAR:
                x = new IRISReader(str);
                break;
            case Types.LONGVARCHAR:
            case Types.LONGVARBINARY:
                x = new IRISReader(connection, str.getBytes(), serverCursorNumber);
                break;
            default:
                throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
        }
        if (x.isNull()) {
            return null;
        }
        return x;
    }

    @Override // CallableStatement
    public void setClob(String param, Reader x, long length) throws SQLException {
        if (x == null) {
            setNamedGeneric(param, null, null);
        } else {
            int index = parameters.getParameterIndex(param);
            final int origType = parameters.get(index).type;
            // A Clob from a Reader is accepted only for LONGVARCHAR and is then bound as a
            // character stream; the long length goes to the overload that refuses values above
            // Integer.MAX_VALUE.
            if (origType == Types.LONGVARCHAR) {
                setCharacterStream(param, x, length);
            } else {
                throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
            }
        }
    }

    @Override // CallableStatement
    public void setBlob(String param, InputStream x, long length) throws SQLException {
        if (x == null) {
            setNamedGeneric(param, null, null);
        } else {
            int index = parameters.getParameterIndex(param);
            final int origType = parameters.get(index).type;
            // Blob input is accepted only for LONGVARBINARY and bound through the long-length
            // binary setter, which may replace an oversized length with available().
            if (origType == Types.LONGVARBINARY) {
                setBinaryStream(param, x, length);
            } else {
                throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
            }
        }
    }

    @Override // CallableStatement
    public Reader getCharacterStream(String param) throws SQLException {
        int index = parameters.getParameterIndex(param);
        String str = outputParameterList.getString(parameters.getListOffset(index));
        if (str == null) {
            return null;
        }
        IRISReader x;
        final int origType = parameters.get(index).type;
        switch (origType) {
            case Types.VARBINARY:
            case Types.VARCHAR:
                x = new IRISReader(str);
                break;
            case Types.LONGVARCHAR:
            case Types.LONGVARBINARY:
                x = new IRISReader(connection, str.getBytes(), serverCursorNumber);
                break;
            default:
                throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
        }
        if (x.isNull()) {
            return null;
        }
        return x;
    }

    @Override // CallableStatement
    public void setBlob(String lparam, Blob x) throws SQLException {
        if (x == null) {
            setNamedGeneric(lparam, null, null);
        } else {
            int index = parameters.getParameterIndex(lparam);
            final int origType = parameters.get(index).type;
            if (origType == Types.LONGVARBINARY) {
                // The Blob contributes its binary stream and its length, cast to int, to the
                // int-length setBinaryStream.
                setBinaryStream(lparam, x.getBinaryStream(), (int) x.length());
            } else {
                throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
            }
        }
    }

    @Override // CallableStatement
    public void setClob(String lparam, Clob x) throws SQLException {
        if (x == null) {
            setNamedGeneric(lparam, null, null);
        } else {
            int index = parameters.getParameterIndex(lparam);
            final int origType = parameters.get(index).type;
            if (origType == Types.LONGVARCHAR) {
                // Likewise a Clob contributes its character stream and its length, cast to int.
                setCharacterStream(lparam, x.getCharacterStream(), (int) x.length());
            } else {
                throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
            }
        }
    }

    @Override // CallableStatement
    public void setAsciiStream(String param, InputStream x, long len) throws SQLException {
        // For a length above Integer.MAX_VALUE, available() is tried instead: with len 3000000000
        // and available() returning 5000, the stream binds with length 5000. If available()
        // returns 0 or throws, as it does on a null stream, the call fails with "Stream too long".
        if (len > Integer.MAX_VALUE) {
            int available = 0;
            try {
                available = x.available();
            } catch (Exception ex) {}

            if (available == 0 || available > Integer.MAX_VALUE) {
                throw new SQLException("Stream too long: " + len);
            } else {
                len = available;
            }
        }
        // Lengths within int range pass straight through to the int overload.
        setAsciiStream(param, x, (int) len);
    }

    @Override // CallableStatement
    public void setBinaryStream(String param, InputStream x, long len) throws SQLException {
        // The binary variant applies the same available() fallback before reaching the int
        // overload, which also refuses LONGVARCHAR targets.
        if (len > Integer.MAX_VALUE) {
            int available = 0;
            try {
                available = x.available();
            } catch (Exception ex) {}

            if (available == 0 || available > Integer.MAX_VALUE) {
                throw new SQLException("Stream too long: " + len);
            } else {
                len = available;
            }
        }
        setBinaryStream(param, x, (int) len);
    }

    @Override // CallableStatement
    public void setCharacterStream(String param, Reader x, long len) throws SQLException {

        // Reader has no available(), so any length above Integer.MAX_VALUE is refused outright.
        if (len > Integer.MAX_VALUE) {
            throw new SQLException("Stream too long: " + len);
        }
        setCharacterStream(param, x, (int) len);
    }

    @Override // CallableStatement
    public void setAsciiStream(String param, InputStream x) throws SQLException {
        if (x == null) {
            setNamedGeneric(param, null, null);
        } else {
            if (x.markSupported()) {
                x.mark(0);
            }
            // Without a length, -1 is passed as the wrapper's length.
            setNamedGeneric(param, new StreamWrapper(x, 0, -1), null);
        }
    }

    @Override // CallableStatement
    public void setBinaryStream(String param, InputStream x) throws SQLException {
        if (x == null) {
            setNamedGeneric(param, null, null);
        } else {
            int index = parameters.getParameterIndex(param);
            // As in the length form, LONGVARCHAR targets are refused for binary streams.
            if (parameters.get(index).type == Types.LONGVARCHAR) {
                throw new SQLException(
                        "Unsupported type conversion: (binary) InputStream to java.sql.Types.LONGVARCHAR.",
                        "S1000");
            } else {
                if (x.markSupported()) {
                    x.mark(0);
                }
                setNamedGeneric(param, new StreamWrapper(x, 1, -1), null);
            }
        }
    }

    @Override // CallableStatement
    public void setCharacterStream(String param, Reader reader) throws SQLException {
        if (reader == null) {
            setNamedGeneric(param, null, null);
        } else {
            // A Reader without a length is wrapped with kind code 4 and length -1.
            setNamedGeneric(param, new StreamWrapper(reader, 4, -1), null);
        }
    }

    @Override // CallableStatement
    public void setClob(String param, Reader reader) throws SQLException {
        if (reader == null) {
            setNamedGeneric(param, null, null);
        } else {
            int index = parameters.getParameterIndex(param);
            final int origType = parameters.get(index).type;
            // A Clob from a Reader without a length is allowed only for LONGVARCHAR.
            if (origType == Types.LONGVARCHAR) {
                setCharacterStream(param, reader);
            } else {
                throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
            }
        }
    }

    @Override // CallableStatement
    public void setBlob(String param, InputStream inputStream) throws SQLException {
        if (inputStream == null) {
            setNamedGeneric(param, null, null);
        } else {
            int index = parameters.getParameterIndex(param);
            final int origType = parameters.get(index).type;
            // A Blob from an InputStream without a length is allowed only for LONGVARBINARY and is
            // bound through setBinaryStream.
            if (origType == Types.LONGVARBINARY) {
                setBinaryStream(param, inputStream);
            } else {
                throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
            }
        }
    }

    // setNString & setString do the same thing.
    @Override // CallableStatement
    public void setNString(String parameterName, String value) throws SQLException {
        // Each N method first requires a Unicode server and then behaves as its plain counterpart,
        // so setNString binds exactly as setString.
        makeSureUnicodeServer();
        setString(parameterName, value);
    }

    // Same as setCharacterStream, plus the Unicode-server check.
    @Override // CallableStatement
    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
        // After the Unicode check, the long-length character setter refuses lengths above
        // Integer.MAX_VALUE.
        makeSureUnicodeServer();
        setCharacterStream(parameterName, value, length);
    }

    @Override
    public String getNString(int parameterIndex) throws SQLException {
        makeSureUnicodeServer();
        return getString(parameterIndex);
    }

    @Override
    public String getNString(String parameterName) throws SQLException {
        makeSureUnicodeServer();
        return getString(parameterName);
    }

    @Override
    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        makeSureUnicodeServer();
        return getCharacterStream(parameterIndex);
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
        makeSureUnicodeServer();
        setCharacterStream(parameterName, value);
    }

    @Override // CallableStatement
    public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
        makeSureUnicodeServer();
        setClob(parameterName, reader, length);
    }

    @Override
    public Reader getNCharacterStream(String parameterName) throws SQLException {
        makeSureUnicodeServer();
        return getCharacterStream(parameterName);
    }

    @Override // CallableStatement
    public void setNClob(String parameterName, Reader reader) throws SQLException {
        makeSureUnicodeServer();
        setClob(parameterName, reader);
    }

    /** Throws unless the connection is to a Unicode server. */
    public void makeSureUnicodeServer() throws SQLException {
        // The check reads isUnicodeServer from the connection's connectionInfo and throws a plain
        // SQLException without SQLState when it is false.
        if (!this.connection.connectionInfo.isUnicodeServer) {
            throw new SQLException("Not connected to Unicode server.");
        }
    }

    @Override
    public RowId getRowId(int index) throws SQLException {
        // Row ids are not supported for reading or writing.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public RowId getRowId(String param) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setRowId(String param, RowId x) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setNClob(String parameterName, NClob value) throws SQLException {
        makeSureUnicodeServer();
        // An NClob is passed to setClob(String, Clob), so its character stream and int-cast length
        // are bound to a LONGVARCHAR parameter.
        setClob(parameterName, value);
    }

    @Override
    public NClob getNClob(int index) throws SQLException {
        // The Unicode check runs before the execParams delegation, and the named getNClob repeats
        // it.
        makeSureUnicodeServer();
        if (execParams != null) {
            Parameter parm = getExecParam(index);
            return getNClob(parm.name);
        }
        final int origType = getUserParameterType(index);
        NClob iNClob;
        if (origType == Types.LONGVARCHAR) {
            String str = outputParameterList.getString(parameters.getUserListOffset(index));
            if (str == null) {
                iNClob = null;
            } else {
                // Same construction as getClob, but producing an IRISNClob; a null reference or an
                // isNull result gives null.
                iNClob = new IRISNClob(connection, str.getBytes(), serverCursorNumber);
                if (((IRISNClob) iNClob).isNull()) {
                    iNClob = null;
                }
            }
        } else {
            throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
        }
        return iNClob;
    }

    @Override
    public NClob getNClob(String parameterName) throws SQLException {
        makeSureUnicodeServer();
        int index = parameters.getParameterIndex(parameterName);
        final int origType = parameters.get(index).type;
        NClob iNClob;
        if (origType == Types.LONGVARCHAR) {
            // The named form resolves the index once, allows only LONGVARCHAR, and reads the
            // reference from the list.
            String str = outputParameterList.getString(parameters.getListOffset(index));
            if (str == null) {
                iNClob = null;
            } else {
                iNClob = new IRISNClob(connection, str.getBytes(), serverCursorNumber);
                if (((IRISNClob) iNClob).isNull()) {
                    iNClob = null;
                }
            }
        } else {
            throw new SQLException("Restricted data type attribute violation.", "07006", 7006);
        }
        return iNClob;
    }

    @Override
    public void setSQLXML(String param, SQLXML xmlObject) throws SQLException {
        // SQLXML is not supported in either direction.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public SQLXML getSQLXML(int param) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public SQLXML getSQLXML(String param) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        // Typed getObject with a target Class is not supported, by position or by name.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
