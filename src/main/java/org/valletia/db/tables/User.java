/*
 * Defines the User table, keyed by account ID and user ID, and looks up users of an account.
 * exists and getUser build a lowercased Key and check that it exists before any record is loaded.
 * getUser also attaches the caller's Account object to the loaded record.
 */
package org.valletia.db.tables;

import org.valletia.db.AccountRecord;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBProvider;
import org.valletia.util.StringTools;

/**
*** <code>User</code> table definition.
*** A login user of an account.
**/

public class User
    extends AccountRecord<User>
{

    // ------------------------------------------------------------------------

    public static final String _TABLE_NAME              = "User";
    public static String TABLE_NAME() { return DBProvider._translateTableName(_TABLE_NAME); }

    /* field names */
    public static final String FLD_userID               = "userID";
    public static final String FLD_contactEmail         = "contactEmail";

    private static DBField FieldInfo[] = {
        newField_accountID(true),
        new DBField(FLD_userID      , String.class , DBField.TYPE_STRING(32)  , "User ID"       , "key=true"),
        newField_isActive(),
        newField_description(),
        new DBField(FLD_contactEmail, String.class , DBField.TYPE_STRING(128) , "Contact EMail" , "edit=2"),
        newField_lastUpdateTime(),
        newField_lastUpdateUser(true),
        newField_creationTime(),
    };

    /* factory constructor */
    private static DBFactory<User> factory = null;
    /**
     * Built on the first call and cached in the static field. Account is registered as the parent
     * table.
     */
    public static DBFactory<User> getFactory()
    {
        if (factory == null) {
            factory = DBFactory.createDBFactory(
                TABLE_NAME(),
                FieldInfo,
                DBFactory.KeyType.PRIMARY,
                User.class,
                User.Key.class,
                true/*editable*/, true/*viewable*/);
            factory.addParentTable(Account.TABLE_NAME());
        }
        return factory;
    }

    /* Bean instance */
    public User()
    {
        super();
    }

    /* database record */
    public User(User.Key key)
    {
        super(key);
    }

    // ------------------------------------------------------------------------

    public void setCreationDefaultValues()
    {
        // New users start active; the runtime defaults of the parent record are applied after
        // that.
        this.setIsActive(true);
        super.setRuntimeDefaultValues();
    }

    public String getUserID()
    {
        // Trimmed, so toString and callers see the ID without surrounding spaces.
        return StringTools.trim(this.getFieldValue(FLD_userID, ""));
    }

    public String toString()
    {
        return this.getAccountID() + "/" + this.getUserID();
    }

    // ------------------------------------------------------------------------

    public static boolean exists(String accountID, String userID)
        throws DBException
    {
        // Blank IDs answer false without a database query.
        if (StringTools.isBlank(accountID) || StringTools.isBlank(userID)) {
            return false;
        }
        return (new User.Key(accountID, userID)).exists();
    }

    /* user of the account, or null if it does not exist */
    public static User getUser(Account account, String userID)
        throws DBException
    {
        // A null account or a blank user ID returns null rather than throwing.
        if ((account == null) || StringTools.isBlank(userID)) {
            return null;
        }
        User.Key key = new User.Key(account.getAccountID(), userID);
        // A missing user gives null instead of an exception.
        if (!key.exists()) {
            return null;
        }
        User user = key.getDBRecord(true);
        // Hands the already loaded Account object to the user record.
        user.setAccount(account);
        return user;
    }

    // ------------------------------------------------------------------------

    public static class Key
        extends AccountRecord.AccountKey<User>
    {
        public Key()
        {
            super();
        }
        /**
         * Both parts are lowercased, so user IDs that differ only in case map to the same row.
         * Null parts become empty strings.
         */
        public Key(String accountID, String userID)
        {
            super.setKeyValue(FLD_accountID, (accountID != null)? accountID.toLowerCase() : "");
            super.setKeyValue(FLD_userID   , (userID    != null)? userID.toLowerCase()    : "");
        }
        public DBFactory<User> getFactory()
        {
            return User.getFactory();
        }
    }

}
