/*
 * Defines the Resource table, whose rows hold a typed, titled byte value under an account ID and a
 * resource ID. getFactory builds the table description on first use, and Key builds the two-part
 * primary key that addresses a row.
 */
package org.valletia.db.tables;

import org.valletia.db.AccountRecord;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBProvider;
import org.valletia.util.Print;

/**
*** <code>Resource</code> table definition.
*** Named values of an account, or global ones (accountID "").
**/

public class Resource
    extends AccountRecord<Resource>
{

    // ------------------------------------------------------------------------

    public static final String _TABLE_NAME              = "Resource";
    public static String TABLE_NAME() { return DBProvider._translateTableName(_TABLE_NAME); }

    /* field names */
    public static final String FLD_resourceID           = "resourceID";
    public static final String FLD_type                 = "type";
    public static final String FLD_title                = "title";
    public static final String FLD_value                = "value";

    /**
     * The key columns are accountID and resourceID. value is stored as raw bytes in a BLOB column,
     * and title is marked utf8.
     */
    private static DBField FieldInfo[] = {
        newField_accountID(true),
        new DBField(FLD_resourceID  , String.class , DBField.TYPE_STRING(80) , "Resource ID" , "key=true"),
        new DBField(FLD_type        , String.class , DBField.TYPE_STRING(16) , "Type"        , "edit=2"),
        new DBField(FLD_title       , String.class , DBField.TYPE_STRING(70) , "Title"       , "edit=2 utf8=true"),
        new DBField(FLD_value       , byte[].class , "BLOB"                  , "Value"       , ""),
        newField_lastUpdateTime(),
        newField_lastUpdateUser(true),
        newField_creationTime(),
    };

    /* factory constructor */
    private static DBFactory<Resource> factory = null;
    /**
     * Built on the first call and cached in the static field. It is marked neither editable nor
     * viewable, and no parent table is registered.
     */
    public static DBFactory<Resource> getFactory()
    {
        if (factory == null) {
            factory = DBFactory.createDBFactory(
                TABLE_NAME(),
                FieldInfo,
                DBFactory.KeyType.PRIMARY,
                Resource.class,
                Resource.Key.class,
                false/*editable*/, false/*viewable*/);
        }
        return factory;
    }

    /* Bean instance */
    public Resource()
    {
        super();
    }

    /* database record */
    public Resource(Resource.Key key)
    {
        super(key);
    }

    /**
     * No table-specific defaults are set; only the runtime defaults of the parent record are
     * applied.
     */
    public void setCreationDefaultValues()
    {
        super.setRuntimeDefaultValues();
    }

    // ------------------------------------------------------------------------

    /**
    *** Logs the key of the global resource value; the value is not stored.
    **/
    public static void setGlobalResourceValue(String key, String type, String title, byte[] value)
    {
        Print.logWarn("Global resource not stored: " + key);
    }

    // ------------------------------------------------------------------------

    public static class Key
        extends AccountRecord.AccountKey<Resource>
    {
        public Key()
        {
            super();
        }
        /**
         * Only the account ID is lowercased. The resource ID keeps its case, so IDs that differ
         * only in case are distinct keys. Null parts become empty strings.
         */
        public Key(String accountID, String resourceID)
        {
            super.setKeyValue(FLD_accountID , (accountID  != null)? accountID.toLowerCase() : "");
            super.setKeyValue(FLD_resourceID, (resourceID != null)? resourceID : "");
        }
        public DBFactory<Resource> getFactory()
        {
            return Resource.getFactory();
        }
    }

}
