/*
 * Describes the Driver table, one row per driver of an account, keyed by account ID and driver ID,
 * and reads its columns through typed getters. Every lookup goes through the single DBFactory that
 * getFactory builds from FieldInfo. Key fills both key columns in lowercase. getDriver uses a Key
 * to check that the row exists, loads it and attaches the caller's Account.
 */
package org.valletia.db.tables;

import org.valletia.db.AccountRecord;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBProvider;
import org.valletia.util.StringTools;

/**
*** <code>Driver</code> table definition.
*** A driver of an account's vehicles, with badge and licence.
**/

public class Driver
    extends AccountRecord<Driver>
{

    // ------------------------------------------------------------------------

    public static final String _TABLE_NAME              = "Driver";
    /**
     * The name used in SQL is the provider's translation of _TABLE_NAME, so queries should call
     * TABLE_NAME() rather than use the constant directly.
     */
    public static String TABLE_NAME() { return DBProvider._translateTableName(_TABLE_NAME); }

    /* field names */
    public static final String FLD_driverID             = "driverID";
    public static final String FLD_badgeID              = "badgeID";
    public static final String FLD_licenseNumber        = "licenseNumber";
    public static final String FLD_licenseExpire        = "licenseExpire";   // day number (days since 1970-01-01), 0 = none

    /**
     * accountID and driverID are the two key columns that Key fills. The order and definitions
     * here are what getFactory hands to DBFactory.
     */
    private static DBField FieldInfo[] = {
        newField_accountID(true),
        new DBField(FLD_driverID     , String.class , DBField.TYPE_STRING(32) , "Driver ID"          , "key=true"),
        newField_description(),
        newField_displayName(),
        new DBField(FLD_badgeID      , String.class , DBField.TYPE_STRING(32) , "Badge ID"           , "edit=2"),
        new DBField(FLD_licenseNumber, String.class , DBField.TYPE_STRING(32) , "License Number"     , "edit=2"),
        new DBField(FLD_licenseExpire, Long.TYPE    , DBField.TYPE_UINT32     , "License Expire Day" , "edit=2"),
        newField_lastUpdateTime(),
        newField_lastUpdateUser(true),
        newField_creationTime(),
    };

    /* factory constructor */
    private static DBFactory<Driver> factory = null;
    public static DBFactory<Driver> getFactory()
    {
        // Built on the first call and reused after that. Account is registered as the parent table
        // right after creation, before the factory is returned.
        if (factory == null) {
            factory = DBFactory.createDBFactory(
                TABLE_NAME(),
                FieldInfo,
                DBFactory.KeyType.PRIMARY,
                Driver.class,
                Driver.Key.class,
                true/*editable*/, true/*viewable*/);
            factory.addParentTable(Account.TABLE_NAME());
        }
        return factory;
    }

    /* Bean instance */
    public Driver()
    {
        super();
    }

    /* database record */
    public Driver(Driver.Key key)
    {
        super(key);
    }

    // ------------------------------------------------------------------------

    public void setCreationDefaultValues()
    {
        super.setRuntimeDefaultValues();
    }

    public String getDriverID()
    {
        return StringTools.trim(this.getFieldValue(FLD_driverID, ""));
    }

    public String getBadgeID()
    {
        return StringTools.trim(this.getFieldValue(FLD_badgeID, ""));
    }

    public String getLicenseNumber()
    {
        return StringTools.trim(this.getFieldValue(FLD_licenseNumber, ""));
    }

    /* day number of the licence expiry (0 = none) */
    public long getLicenseExpire()
    {
        return this.getFieldValue(FLD_licenseExpire, 0L);
    }

    /* true if the licence has an expiry day before the given day number */
    public boolean isLicenseExpired(long dayNumber)
    {
        long expire = this.getLicenseExpire();
        // A zero expiry means none, so it never counts as expired. The comparison is strict: with
        // expire 19000, day 19001 gives true, and day 19000 gives false.
        return (expire > 0L) && (expire < dayNumber);
    }

    public String toString()
    {
        // For example, account "acme" and driver "d1" give "acme/d1".
        return this.getAccountID() + "/" + this.getDriverID();
    }

    // ------------------------------------------------------------------------

    /* driver of the account, or null if it does not exist */
    public static Driver getDriver(Account account, String driverID)
        throws DBException
    {
        // A null account or a blank ID returns null without touching the database.
        if ((account == null) || StringTools.isBlank(driverID)) {
            return null;
        }
        // Key lowercases both IDs, so "D1" and "d1" look up the same row.
        Driver.Key key = new Driver.Key(account.getAccountID(), driverID);
        // Checking existence first makes a missing driver return null instead of an empty record.
        if (!key.exists()) {
            return null;
        }
        Driver drv = key.getDBRecord(true);
        // Links the caller's Account object to the loaded record.
        drv.setAccount(account);
        return drv;
    }

    // ------------------------------------------------------------------------

    public static class Key
        extends AccountRecord.AccountKey<Driver>
    {
        public Key()
        {
            super();
        }
        public Key(String accountID, String driverID)
        {
            // A null ID is stored as "", and any other ID is stored in lowercase to match rows
            // written through this Key.
            super.setKeyValue(FLD_accountID, (accountID != null)? accountID.toLowerCase() : "");
            super.setKeyValue(FLD_driverID , (driverID  != null)? driverID.toLowerCase()  : "");
        }
        public DBFactory<Driver> getFactory()
        {
            return Driver.getFactory();
        }
    }

}
