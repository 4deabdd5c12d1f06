package org.valletia.dbtools;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.valletia.util.Print;

/**
*** Table definition: the table name, its fields, the record and key classes, and the parent
*** tables whose deletion also deletes this table's matching rows.<br>
*** Every factory created is kept in a registry by table name (and by record class), so that
*** DBRecordKey.delete(true) finds the child tables of the table it deletes from.
**/

public class DBFactory<RT>
{

    // ------------------------------------------------------------------------

    public static enum KeyType {
        PRIMARY,
    };

    // ------------------------------------------------------------------------

    /* registry of factories */
    private static final Map<String,DBFactory<?>>   factoryByTable = new LinkedHashMap<String,DBFactory<?>>();
    private static final Map<Class<?>,DBFactory<?>> factoryByClass = new LinkedHashMap<Class<?>,DBFactory<?>>();

    /**
    *** Creates the factory of a table and registers it
    *** @param tableName  The table name
    *** @param fields     The table fields (null entries are skipped)
    *** @param keyType    The key type (PRIMARY, the only one)
    *** @param rcdClass   The record class (with a constructor taking the key class)
    *** @param keyClass   The key class (with a no-argument constructor)
    *** @param editable   True if the table may be edited by admin tools (no tool here reads it)
    *** @param viewable   True if the table may be viewed by admin tools (no tool here reads it)
    *** @return The new factory
    **/
    public static <T extends DBRecord<T>> DBFactory<T> createDBFactory(
        String tableName, 
        DBField fields[], 
        DBFactory.KeyType keyType, 
        Class<T> rcdClass, 
        Class<? extends DBRecordKey<T>> keyClass, 
        boolean editable, boolean viewable)
    {
        DBFactory<T> fact = new DBFactory<T>(tableName, fields, rcdClass, keyClass);
        synchronized (factoryByTable) {
            factoryByTable.put(tableName, fact);
            factoryByClass.put(rcdClass, fact);
        }
        return fact;
    }

    /**
    *** Returns the registered factory of the record class, or null
    **/
    public static DBFactory<?> getFactoryByClass(Class<?> rcdClass)
    {
        synchronized (factoryByTable) {
            return factoryByClass.get(rcdClass);
        }
    }

    // ------------------------------------------------------------------------

    private String                          tableName    = null;
    private Map<String,DBField>             fieldMap     = new LinkedHashMap<String,DBField>();
    private List<DBField>                   keyFields    = new Vector<DBField>();
    private Class<RT>                       rcdClass     = null;
    private Class<? extends DBRecordKey<RT>> keyClass    = null;
    private List<String>                    parentTables = new Vector<String>();

    private DBFactory(
        String tableName, DBField fields[], 
        Class<RT> rcdClass, Class<? extends DBRecordKey<RT>> keyClass)
    {
        this.tableName = tableName;
        this.rcdClass  = rcdClass;
        this.keyClass  = keyClass;
        if (fields != null) {
            for (DBField f : fields) {
                if (f == null) { continue; }
                f.setFactory(this);
                this.fieldMap.put(f.getName(), f);
                if (f.isPrimaryKey()) {
                    this.keyFields.add(f);
                }
            }
        }
    }

    // ------------------------------------------------------------------------

    public String getTableName()
    {
        return this.tableName;
    }

    public Class<RT> getRecordClass()
    {
        return this.rcdClass;
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns all fields, in declaration order
    **/
    public DBField[] getFields()
    {
        return this.fieldMap.values().toArray(new DBField[this.fieldMap.size()]);
    }

    /**
    *** Returns the primary key fields, in declaration order
    **/
    public DBField[] getKeyFields()
    {
        return this.keyFields.toArray(new DBField[this.keyFields.size()]);
    }

    /**
    *** Returns the named field, or null if this table has no such field
    **/
    public DBField getField(String fieldName)
    {
        return (fieldName != null)? this.fieldMap.get(fieldName) : null;
    }

    /**
    *** Returns true if this table has the named field
    **/
    public boolean hasField(String fieldName)
    {
        return (this.getField(fieldName) != null);
    }

    /**
    *** Sets the value the named field holds in a new record
    **/
    public void setFieldDefaultValue(String fieldName, Object dftVal)
    {
        DBField f = this.getField(fieldName);
        if (f != null) {
            f.setDefaultValue(dftVal);
        } else {
            Print.logError("Field not found: " + this.tableName + "." + fieldName);
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Registers a parent table: deleting a parent record with dependencies also deletes the rows
    *** of this table that hold the parent's key values
    **/
    public void addParentTable(String tableName)
    {
        if ((tableName != null) && !this.parentTables.contains(tableName)) {
            this.parentTables.add(tableName);
        }
    }

    /**
    *** Returns the registered factories that name this table as a parent
    **/
    public List<DBFactory<?>> getChildFactories()
    {
        List<DBFactory<?>> children = new ArrayList<DBFactory<?>>();
        synchronized (factoryByTable) {
            for (DBFactory<?> f : factoryByTable.values()) {
                if ((f != this) && f.parentTables.contains(this.tableName)) {
                    children.add(f);
                }
            }
        }
        return children;
    }

    // ------------------------------------------------------------------------

    /**
    *** Creates an empty key of this table
    **/
    public DBRecordKey<RT> createKey()
        throws DBException
    {
        try {
            return this.keyClass.getConstructor().newInstance();
        } catch (Throwable th) {
            throw new DBException("Unable to create key: " + this.keyClass.getName(), th);
        }
    }

    /**
    *** Creates a record of this table holding the values of the key (not read from the database)
    **/
    public RT createRecord(DBRecordKey<RT> key)
        throws DBException
    {
        try {
            Constructor<RT> c = this.rcdClass.getConstructor(this.keyClass);
            return c.newInstance(key);
        } catch (Throwable th) {
            throw new DBException("Unable to create record: " + this.rcdClass.getName(), th);
        }
    }

    // ------------------------------------------------------------------------

    public String toString()
    {
        return this.tableName;
    }

}
