package org.valletia.dbtools;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.valletia.util.Print;
import org.valletia.util.RTProperties;
import org.valletia.util.StringTools;

/**
*** A table record: the value of each field of its table, held in the field's declared Java type
*** (Integer, Long, Double, Boolean, String).<br>
*** A record built from a key is new: 'save' inserts it.  A record read from the database
*** ('getDBRecord(true)', a select) or saved once is updated by 'save'.  Values go to the
*** database as JDBC parameters.
**/

public abstract class DBRecord<RT>
{

    // ------------------------------------------------------------------------

    /* standard field names */
    public static final String FLD_isActive         = "isActive";
    public static final String FLD_description      = "description";
    public static final String FLD_displayName      = "displayName";
    public static final String FLD_lastUpdateTime   = "lastUpdateTime";
    public static final String FLD_lastUpdateUser   = "lastUpdateUser";
    public static final String FLD_creationTime     = "creationTime";

    public static DBField newField_isActive()
    {
        return new DBField(FLD_isActive      , Boolean.TYPE, DBField.TYPE_BOOLEAN   , "Is Active"        , "edit=2");
    }

    public static DBField newField_description()
    {
        return new DBField(FLD_description   , String.class, DBField.TYPE_STRING(128), "Description"     , "edit=2 utf8=true");
    }

    public static DBField newField_displayName()
    {
        return new DBField(FLD_displayName   , String.class, DBField.TYPE_STRING(40), "Display Name"     , "edit=2 utf8=true");
    }

    public static DBField newField_lastUpdateTime()
    {
        return new DBField(FLD_lastUpdateTime, Long.TYPE   , DBField.TYPE_UINT32    , "Last Update Time" , "format=time");
    }

    /**
    *** Returns the 'lastUpdateUser' field, or null (no field) if not required
    **/
    public static DBField newField_lastUpdateUser(boolean required)
    {
        if (!required) {
            return null;
        }
        return new DBField(FLD_lastUpdateUser, String.class, DBField.TYPE_STRING(32), "Last Update User" , "utf8=true");
    }

    public static DBField newField_creationTime()
    {
        return new DBField(FLD_creationTime  , Long.TYPE   , DBField.TYPE_UINT32    , "Creation Time"    , "format=time");
    }

    // ------------------------------------------------------------------------

    private DBFactory<RT>       factory     = null;
    private Map<String,Object>  values      = new LinkedHashMap<String,Object>();
    private boolean             fromDB      = false;
    private RTProperties        tempProps   = null;

    /**
    *** Bean constructor (no values set)
    **/
    public DBRecord()
    {
        super();
    }

    /**
    *** Constructor: a new record holding the key's values
    **/
    public DBRecord(DBRecordKey<RT> key)
    {
        super();
        if (key != null) {
            this.factory = key.getFactory();
            this.values.putAll(key.getKeyValues());
        }
    }

    /* this record's table factory */
    @SuppressWarnings("unchecked")
    private DBFactory<RT> _factory()
    {
        if (this.factory == null) {
            this.factory = (DBFactory<RT>)DBFactory.getFactoryByClass(this.getClass());
            if (this.factory == null) {
                try {
                    // a bean record built before its table's factory: the table's static getFactory()
                    Method m = this.getClass().getMethod("getFactory");
                    this.factory = (DBFactory<RT>)m.invoke(null);
                } catch (Throwable th) {
                    Print.logError("No DBFactory for " + this.getClass().getName() + ": " + th);
                }
            }
        }
        return this.factory;
    }

    /**
    *** Returns the factory of the record's table
    **/
    public static DBFactory<?> getFactory(DBRecord<?> rcd)
    {
        return (rcd != null)? rcd._factory() : null;
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns a field value in the field's Java type (the field's default if not set, null if
    *** the table has no such field)
    **/
    public Object getFieldValue(String fld)
    {
        if (this.values.containsKey(fld)) {
            return this.values.get(fld);
        }
        DBField f = this._factory().getField(fld);
        return (f != null)? f.getDefaultValue() : null;
    }

    public long getFieldValue(String fld, long dft)
    {
        Object v = this.getFieldValue(fld);
        return (v instanceof Number)? ((Number)v).longValue() : dft;
    }

    public int getFieldValue(String fld, int dft)
    {
        Object v = this.getFieldValue(fld);
        return (v instanceof Number)? ((Number)v).intValue() : dft;
    }

    public double getFieldValue(String fld, double dft)
    {
        Object v = this.getFieldValue(fld);
        return (v instanceof Number)? ((Number)v).doubleValue() : dft;
    }

    public String getFieldValue(String fld, String dft)
    {
        Object v = this.getFieldValue(fld);
        return (v != null)? v.toString() : dft;
    }

    /**
    *** Sets a field value, converted to the field's Java type (e.g. an int given for a long field)
    **/
    public void setFieldValue(String fld, Object val)
    {
        DBField f = this._factory().getField(fld);
        if (f != null) {
            this.values.put(fld, f.convertValue(val));
        } else {
            Print.logError("Field not found: " + this._factory().getTableName() + "." + fld);
        }
    }

    /**
    *** Returns a field value (null if the table has no such field)
    **/
    public Object getValue(String fld)
    {
        return this.getFieldValue(fld);
    }

    /**
    *** Sets a field value (as setFieldValue)
    **/
    public void setValue(String fld, Object val)
    {
        this.setFieldValue(fld, val);
    }

    // ------------------------------------------------------------------------

    public boolean getIsActive()
    {
        Object v = this.getFieldValue(FLD_isActive);
        return (v instanceof Boolean)? ((Boolean)v).booleanValue() : false;
    }

    public boolean isActive()
    {
        return this.getIsActive();
    }

    public void setIsActive(boolean active)
    {
        this.setFieldValue(FLD_isActive, active);
    }

    public String getDescription()
    {
        Object v = this.getFieldValue(FLD_description);
        return (v != null)? v.toString() : "";
    }

    public void setDescription(String desc)
    {
        this.setFieldValue(FLD_description, StringTools.trim(desc));
    }

    // ------------------------------------------------------------------------

    /**
    *** Sets each non-key field that has no value yet to its default value
    **/
    public void setRuntimeDefaultValues()
    {
        for (DBField f : this._factory().getFields()) {
            if (!f.isPrimaryKey() && !this.values.containsKey(f.getName())) {
                this.values.put(f.getName(), f.getDefaultValue());
            }
        }
    }

    /**
    *** Called by the table classes on a new record before it is first saved; tables override it
    *** to set their own defaults.  Here: the runtime defaults.
    **/
    public void setCreationDefaultValues()
    {
        this.setRuntimeDefaultValues();
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns true if temporary (not stored) properties were attached to this record
    **/
    public boolean hasTemporaryProperties()
    {
        return (this.tempProps != null);
    }

    /**
    *** Returns the temporary (not stored) properties of this record, creating them if needed
    **/
    public RTProperties getTemporaryProperties()
    {
        if (this.tempProps == null) {
            this.tempProps = new RTProperties("");
        }
        return this.tempProps;
    }

    // ------------------------------------------------------------------------

    /**
    *** Loads the fields whose columns are in the current row of the result set
    **/
    public void setAllFieldValues(ResultSet rs)
        throws SQLException
    {
        Set<String> cols = DBRecord._columnNames(rs);
        for (DBField f : this._factory().getFields()) {
            String n = f.getName();
            if (cols.contains(n.toLowerCase())) {
                this.values.put(n, f.convertValue(rs.getObject(n)));
            }
        }
        this.fromDB = true;
    }

    /**
    *** Reads all fields of this record from the database
    *** @throws DBNotFoundException  If the record does not exist
    **/
    public void reload()
        throws DBException
    {
        DBFactory<RT> fact = this._factory();
        Map<String,Object> match = this.getKeyMatch();
        String sql = "SELECT * FROM " + fact.getTableName() + DBRecord._whereParams(match);
        DBConnection dbc = DBConnection.getDefaultConnection();
        try (PreparedStatement ps = dbc.prepare(sql, match.values())) {
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new DBNotFoundException("Record not found: " + fact.getTableName() + " " + match.values());
                }
                this.setAllFieldValues(rs);
            }
        } catch (SQLException sqe) {
            throw new DBException("Reading " + fact.getTableName() + " " + match.values(), sqe);
        } finally {
            DBConnection.release(dbc);
        }
    }

    /* the primary key fields with this record's values */
    private Map<String,Object> getKeyMatch()
    {
        Map<String,Object> match = new LinkedHashMap<String,Object>();
        for (DBField f : this._factory().getKeyFields()) {
            match.put(f.getName(), this.getFieldValue(f.getName()));
        }
        return match;
    }

    // ------------------------------------------------------------------------

    /**
    *** Inserts a new record, or updates the record if it was read from (or saved to) the database
    **/
    public void save()
        throws DBException
    {
        if (this.fromDB) {
            this.update();
        } else {
            this.insert();
        }
    }

    /**
    *** Inserts this record (all fields).  'creationTime' (if 0) and 'lastUpdateTime' are set to now.
    *** @throws DBAlreadyExistsException  If a record with this key exists
    **/
    public void insert()
        throws DBException
    {
        DBFactory<RT> fact = this._factory();
        long now = System.currentTimeMillis() / 1000L;
        if (fact.hasField(FLD_creationTime) && (this.getFieldValue(FLD_creationTime, 0L) <= 0L)) {
            this.setFieldValue(FLD_creationTime, now);
        }
        if (fact.hasField(FLD_lastUpdateTime)) {
            this.setFieldValue(FLD_lastUpdateTime, now);
        }
        StringBuffer cols = new StringBuffer();
        StringBuffer qms  = new StringBuffer();
        List<Object> vals = new ArrayList<Object>();
        for (DBField f : fact.getFields()) {
            if (cols.length() > 0) { cols.append(","); qms.append(","); }
            cols.append(f.getName());
            qms.append("?");
            vals.add(this.getFieldValue(f.getName()));
        }
        String sql = "INSERT INTO " + fact.getTableName() + " (" + cols + ") VALUES (" + qms + ")";
        DBConnection dbc = DBConnection.getDefaultConnection();
        try (PreparedStatement ps = dbc.prepare(sql, vals)) {
            ps.executeUpdate();
            this.fromDB = true;
        } catch (SQLIntegrityConstraintViolationException dup) {
            throw new DBAlreadyExistsException("Record already exists: " + fact.getTableName() + " " + this.getKeyMatch().values());
        } catch (SQLException sqe) {
            throw new DBException("Inserting " + fact.getTableName() + " " + this.getKeyMatch().values(), sqe);
        } finally {
            DBConnection.release(dbc);
        }
    }

    /**
    *** Updates the named fields of this record (all non-key fields if none are named);
    *** 'lastUpdateTime' is set to now and updated too.
    *** @throws DBNotFoundException  If the record does not exist
    **/
    public void update(String... fields)
        throws DBException
    {
        DBFactory<RT> fact = this._factory();
        List<String> names = new ArrayList<String>();
        if ((fields == null) || (fields.length == 0)) {
            for (DBField f : fact.getFields()) {
                if (!f.isPrimaryKey()) { names.add(f.getName()); }
            }
        } else {
            for (String n : fields) {
                if (!fact.hasField(n)) {
                    throw new DBException("Field not found: " + fact.getTableName() + "." + n);
                }
                names.add(n);
            }
        }
        if (fact.hasField(FLD_lastUpdateTime)) {
            this.setFieldValue(FLD_lastUpdateTime, System.currentTimeMillis() / 1000L);
            if (!names.contains(FLD_lastUpdateTime)) { names.add(FLD_lastUpdateTime); }
        }
        StringBuffer set = new StringBuffer();
        List<Object> vals = new ArrayList<Object>();
        for (String n : names) {
            if (set.length() > 0) { set.append(","); }
            set.append(n).append("=?");
            vals.add(this.getFieldValue(n));
        }
        Map<String,Object> match = this.getKeyMatch();
        vals.addAll(match.values());
        String sql = "UPDATE " + fact.getTableName() + " SET " + set + DBRecord._whereParams(match);
        DBConnection dbc = DBConnection.getDefaultConnection();
        try (PreparedStatement ps = dbc.prepare(sql, vals)) {
            if (ps.executeUpdate() <= 0) {
                throw new DBNotFoundException("Record not found: " + fact.getTableName() + " " + match.values());
            }
            this.fromDB = true;
        } catch (SQLException sqe) {
            throw new DBException("Updating " + fact.getTableName() + " " + match.values(), sqe);
        } finally {
            DBConnection.release(dbc);
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Passes each record selected by 'dsel' to the handler
    **/
    public static <T extends DBRecord<T>> void select(DBSelect<T> dsel, DBRecordHandler<T> handler)
        throws DBException
    {
        List<T> list = DBRecord._select(dsel.getFactory(), dsel.toString(), null);
        for (T rcd : list) {
            handler.handleDBRecord(rcd);
        }
    }

    /**
    *** Returns the selected records
    *** @param factory        The table
    *** @param where          The WHERE condition, without the "WHERE" keyword (blank: all rows)
    *** @param orderBy        Not used (no caller orders by a clause)
    *** @param orderByFields  The fields to order by (may be null)
    *** @param ascending      True for ascending order
    *** @param limit          The maximum number of records (0 or less: no limit)
    *** @param offset         Not used (no caller skips records)
    *** @param dbc            The connection to use (null: this thread's default connection)
    **/
    public static <T extends DBRecord<T>> T[] select(
        DBFactory<T> factory, 
        String where, 
        String orderBy, 
        String orderByFields[], 
        boolean ascending, 
        long limit, long offset, 
        DBConnection dbc)
        throws DBException
    {
        DBSelect<T> dsel = new DBSelect<T>(factory);
        DBWhere dwh = dsel.createDBWhere();
        dsel.setWhere(dwh.WHERE(where));
        dsel.setOrderByFields(orderByFields);
        dsel.setOrderAscending(ascending);
        dsel.setLimit(limit);
        List<T> list = DBRecord._select(factory, dsel.toString(), dbc);
        @SuppressWarnings("unchecked")
        T array[] = (T[])Array.newInstance(factory.getRecordClass(), list.size());
        return list.toArray(array);
    }

    /* runs a select and builds a record from each row */
    private static <T extends DBRecord<T>> List<T> _select(DBFactory<T> factory, String sql, DBConnection dbc)
        throws DBException
    {
        List<T> list = new ArrayList<T>();
        DBConnection conn = (dbc != null)? dbc : DBConnection.getDefaultConnection();
        Statement stmt = null;
        ResultSet rs   = null;
        try {
            stmt = conn.execute(sql);
            rs   = stmt.getResultSet();
            Set<String> cols = DBRecord._columnNames(rs);
            while (rs.next()) {
                DBRecordKey<T> key = factory.createKey();
                for (DBField kf : factory.getKeyFields()) {
                    if (cols.contains(kf.getName().toLowerCase())) {
                        key.setKeyValue(kf.getName(), rs.getObject(kf.getName()));
                    }
                }
                T rcd = factory.createRecord(key);
                rcd.setAllFieldValues(rs);
                list.add(rcd);
            }
        } catch (SQLException sqe) {
            throw new DBException("Selecting: " + sql, sqe);
        } finally {
            if (dbc != null) {
                DBConnection.release(null, stmt, rs);
            } else {
                DBConnection.release(conn, stmt, rs);
            }
        }
        return list;
    }

    /**
    *** Returns the number of records in the table
    **/
    public static long getRecordCount(DBFactory<?> factory)
        throws DBException
    {
        String sql = "SELECT COUNT(*) FROM " + factory.getTableName();
        DBConnection dbc = DBConnection.getDefaultConnection();
        Statement stmt = null;
        ResultSet rs   = null;
        try {
            stmt = dbc.execute(sql);
            rs   = stmt.getResultSet();
            return rs.next()? rs.getLong(1) : 0L;
        } catch (SQLException sqe) {
            throw new DBException("Counting " + factory.getTableName(), sqe);
        } finally {
            DBConnection.release(dbc, stmt, rs);
        }
    }

    // ------------------------------------------------------------------------

    /* lowercase names of the result set columns */
    private static Set<String> _columnNames(ResultSet rs)
        throws SQLException
    {
        Set<String> cols = new HashSet<String>();
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            cols.add(md.getColumnLabel(i).toLowerCase());
        }
        return cols;
    }

    /* " WHERE f1=? AND f2=?" for the fields of 'match' */
    static String _whereParams(Map<String,Object> match)
    {
        StringBuffer sb = new StringBuffer();
        for (String n : match.keySet()) {
            sb.append((sb.length() == 0)? " WHERE " : " AND ");
            sb.append(n).append("=?");
        }
        return sb.toString();
    }

    /* returns true if a row of the table matches all the field values */
    static boolean _rowExists(DBFactory<?> fact, Map<String,Object> match)
        throws DBException
    {
        String sql = "SELECT 1 FROM " + fact.getTableName() + DBRecord._whereParams(match) + " LIMIT 1";
        DBConnection dbc = DBConnection.getDefaultConnection();
        try (PreparedStatement ps = dbc.prepare(sql, match.values())) {
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException sqe) {
            throw new DBException("Checking " + fact.getTableName() + " " + match, sqe);
        } finally {
            DBConnection.release(dbc);
        }
    }

    /* deletes the rows of the table that match all the field values (at least one) */
    static void _deleteRows(DBFactory<?> fact, Map<String,Object> match)
        throws DBException
    {
        if (match.isEmpty()) {
            throw new DBException("No key values to delete from " + fact.getTableName());
        }
        String sql = "DELETE FROM " + fact.getTableName() + DBRecord._whereParams(match);
        DBConnection dbc = DBConnection.getDefaultConnection();
        try (PreparedStatement ps = dbc.prepare(sql, match.values())) {
            ps.executeUpdate();
        } catch (SQLException sqe) {
            throw new DBException("Deleting from " + fact.getTableName() + " " + match, sqe);
        } finally {
            DBConnection.release(dbc);
        }
    }

}
