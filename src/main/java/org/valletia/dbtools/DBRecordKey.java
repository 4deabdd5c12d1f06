package org.valletia.dbtools;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.valletia.util.Print;

/**
*** The key of a table record: the values of the primary key fields (and of alternate key fields)
*** that identify a record.<br>
*** Lookups and deletes through a key use JDBC parameters.
**/

public abstract class DBRecordKey<RT>
{

    // ------------------------------------------------------------------------

    private Map<String,Object> keyValues = new LinkedHashMap<String,Object>();

    /**
    *** Constructor (no key values set)
    **/
    public DBRecordKey()
    {
        super();
    }

    /**
    *** Returns the factory of the key's table
    **/
    public abstract DBFactory<RT> getFactory();

    // ------------------------------------------------------------------------

    /**
    *** Sets a key value, converted to the field's Java type
    *** @param fld  A primary key or alternate key field name
    *** @param val  The value
    **/
    public void setKeyValue(String fld, Object val)
    {
        DBField f = this.getFactory().getField(fld);
        if (f != null) {
            this.keyValues.put(fld, f.convertValue(val));
        } else {
            Print.logError("Key field not found: " + this.getFactory().getTableName() + "." + fld);
        }
    }

    /**
    *** Sets a key value (same as setKeyValue)
    **/
    public void setFieldValue(String fld, Object val)
    {
        this.setKeyValue(fld, val);
    }

    /**
    *** Returns a key value, or null if it is not set
    **/
    public Object getKeyValue(String fld)
    {
        return this.keyValues.get(fld);
    }

    /* all values set on this key (read by the DBRecord constructor) */
    Map<String,Object> getKeyValues()
    {
        return this.keyValues;
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the primary key fields with their values: with KEY_PARTIAL_ALL only the fields
    *** that are set, otherwise every primary key field (an unset one has its default value)
    **/
    protected Map<String,Object> getKeyMatch(int partialKeyType)
    {
        Map<String,Object> match = new LinkedHashMap<String,Object>();
        for (DBField f : this.getFactory().getKeyFields()) {
            String n = f.getName();
            if (this.keyValues.containsKey(n)) {
                match.put(n, this.keyValues.get(n));
            } else
            if (partialKeyType != DBWhere.KEY_PARTIAL_ALL) {
                match.put(n, f.getDefaultValue());
            }
        }
        return match;
    }

    /**
    *** Returns true if the record of this key exists
    **/
    public boolean exists()
        throws DBException
    {
        return this.exists(0);
    }

    /**
    *** Returns true if a record matches this key
    *** @param partialKeyType  DBWhere.KEY_PARTIAL_ALL to match on the key fields that are set
    ***                        (unset key fields then match anything); any other value matches the
    ***                        whole primary key
    **/
    public boolean exists(int partialKeyType)
        throws DBException
    {
        return DBRecord._rowExists(this.getFactory(), this.getKeyMatch(partialKeyType));
    }

    /**
    *** Returns the WHERE clause text that selects the record(s) of this key, e.g.
    *** "WHERE (accountID='demo' AND ruleID='speed')" ("" if no key field takes part)
    **/
    public String getWhereClause(int partialKeyType)
    {
        DBWhere dwh = new DBWhere(this.getFactory());
        Map<String,Object> match = this.getKeyMatch(partialKeyType);
        String terms[] = new String[match.size()];
        int i = 0;
        for (Map.Entry<String,Object> e : match.entrySet()) {
            terms[i++] = e.getKey() + "=" + DBWhere.sqlValue(e.getValue());
        }
        return dwh.WHERE(dwh.AND(terms));
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns a new record holding this key's values, not read from or saved to the database
    *** (null, with an error logged, if the record class cannot be built)
    **/
    public RT getDBRecord()
    {
        try {
            return this.getFactory().createRecord(this);
        } catch (DBException dbe) {
            Print.logException("Creating record " + this.getFactory().getTableName() + ": " + this, dbe);
            return null;
        }
    }

    /**
    *** Returns the record of this key
    *** @param reload  True to read all fields from the database, false for a new record
    *** @throws DBNotFoundException  If 'reload' and the record does not exist
    **/
    public RT getDBRecord(boolean reload)
        throws DBException
    {
        RT rcd = this.getFactory().createRecord(this);
        if (reload) {
            ((DBRecord<?>)rcd).reload();
        }
        return rcd;
    }

    // ------------------------------------------------------------------------

    /**
    *** Deletes the record of this key
    *** @param deleteDependencies  True to also delete, in each registered child table (and their
    ***                            children), the rows holding this key's values
    **/
    public void delete(boolean deleteDependencies)
        throws DBException
    {
        DBFactory<RT> fact = this.getFactory();
        Map<String,Object> match = this.getKeyMatch(0);
        if (deleteDependencies) {
            Set<String> visited = new HashSet<String>();
            visited.add(fact.getTableName());
            DBRecordKey._deleteChildren(fact, match, visited);
        }
        DBRecord._deleteRows(fact, match);
    }

    /* deletes the rows of the child tables (those that have every field of 'match') */
    private static void _deleteChildren(DBFactory<?> parent, Map<String,Object> match, Set<String> visited)
        throws DBException
    {
        for (DBFactory<?> child : parent.getChildFactories()) {
            if (visited.contains(child.getTableName())) { continue; }
            boolean hasAll = true;
            for (String fld : match.keySet()) {
                if (!child.hasField(fld)) { hasAll = false; break; }
            }
            if (!hasAll) { continue; }
            visited.add(child.getTableName());
            DBRecordKey._deleteChildren(child, match, visited);
            DBRecord._deleteRows(child, match);
        }
    }

    // ------------------------------------------------------------------------

    /* values of the fields of the named alternate index */
    private Map<String,Object> getAltKeyMatch(String altIndexName)
        throws DBException
    {
        Map<String,Object> match = new LinkedHashMap<String,Object>();
        for (DBField f : this.getFactory().getFields()) {
            if (f.isAltKey(altIndexName)) {
                if (!this.keyValues.containsKey(f.getName())) {
                    throw new DBException("Alternate key field not set: " + f.getName());
                }
                match.put(f.getName(), this.keyValues.get(f.getName()));
            }
        }
        if (match.isEmpty()) {
            throw new DBException("Alternate index not found: " + altIndexName);
        }
        return match;
    }

    /**
    *** Returns true if a record matches this key's values of the named alternate index
    *** ("altIndex" for fields declared 'altkey=true')
    **/
    public boolean altIndexExists(String altIndexName)
        throws DBException
    {
        return DBRecord._rowExists(this.getFactory(), this.getAltKeyMatch(altIndexName));
    }

    /**
    *** Deletes the records that match this key's values of the named alternate index
    **/
    public void altIndexDelete(String altIndexName)
        throws DBException
    {
        DBRecord._deleteRows(this.getFactory(), this.getAltKeyMatch(altIndexName));
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the key values that are set, separated by "/" (e.g. "demo/speed")
    **/
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        for (Object v : this.keyValues.values()) {
            if (sb.length() > 0) { sb.append("/"); }
            sb.append(v);
        }
        return sb.toString();
    }

}
