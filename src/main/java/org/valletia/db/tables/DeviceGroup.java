/*
 * Defines the DeviceGroup table, keyed by account and group ID, and its nested DeviceList table,
 * where each row ties one device to one group of the same account. Each table builds its DBFactory
 * on the first getFactory call and reuses it afterwards. The group factory also starts the
 * DeviceList factory, so the two are set up together. The static lookups read membership from
 * DeviceList, either by a SQL query or by checking one key. The pseudo-group "*" is not read from
 * the table; both lookups supply it in code.
 */
package org.valletia.db.tables;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.valletia.db.AccountRecord;
import org.valletia.db.DeviceRecord;
import org.valletia.db.GroupRecord;
import org.valletia.dbtools.DBConnection;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBProvider;
import org.valletia.util.Print;
import org.valletia.util.StringTools;

/**
*** <code>DeviceGroup</code> table definition: a named group of an account's devices.
*** Its members are the rows of <code>DeviceGroup.DeviceList</code>. Every device is also in the
*** group of all devices, "*".
**/

public class DeviceGroup
    extends GroupRecord<DeviceGroup>
{

    // ------------------------------------------------------------------------

    public static final String ALL_DEVICES              = "*";

    public static final String _TABLE_NAME              = "DeviceGroup";
    /**
     * SQL and the factory use this translated name rather than _TABLE_NAME directly.
     */
    public static String TABLE_NAME() { return DBProvider._translateTableName(_TABLE_NAME); }

    /* field names */
    public static final String FLD_groupID              = "groupID";

    /**
     * Column list handed to the factory; the Key class sets accountID and groupID, which together
     * identify a group row.
     */
    private static DBField FieldInfo[] = {
        newField_accountID(true),
        newField_groupID(true),
        newField_description(),
        newField_displayName(),
        newField_lastUpdateTime(),
        newField_lastUpdateUser(true),
        newField_creationTime(),
    };

    /* factory constructor */
    private static DBFactory<DeviceGroup> factory = null;
    public static DBFactory<DeviceGroup> getFactory()
    {
        // The factory is created on the first call, and later calls return the same instance.
        if (factory == null) {
            factory = DBFactory.createDBFactory(
                TABLE_NAME(),
                FieldInfo,
                DBFactory.KeyType.PRIMARY,
                DeviceGroup.class,
                DeviceGroup.Key.class,
                true/*editable*/, true/*viewable*/);
            factory.addParentTable(Account.TABLE_NAME());
            // Building the member table's factory here means it exists whenever the group factory
            // does.
            DeviceGroup.DeviceList.getFactory(); // members go with their group
        }
        return factory;
    }

    /* Bean instance */
    public DeviceGroup()
    {
        super();
    }

    /* database record */
    public DeviceGroup(DeviceGroup.Key key)
    {
        super(key);
    }

    // ------------------------------------------------------------------------

    public void setCreationDefaultValues()
    {
        // A new group gets only the runtime defaults applied by the parent class.
        super.setRuntimeDefaultValues();
    }

    public String getGroupID()
    {
        // An unset groupID yields "" and surrounding spaces are removed.
        return StringTools.trim(this.getFieldValue(FLD_groupID, ""));
    }

    public String toString()
    {
        // For account "acme" and group "trucks" this gives "acme/trucks".
        return this.getAccountID() + "/" + this.getGroupID();
    }

    // ------------------------------------------------------------------------

    /* group of the account, or null if it does not exist */
    public static DeviceGroup getDeviceGroup(Account account, String groupID)
        throws DBException
    {
        // A null account or blank ID returns null instead of raising a DBException.
        if ((account == null) || StringTools.isBlank(groupID)) {
            return null;
        }
        // The key lowercases groupID, so "Trucks" and "trucks" name the same row.
        DeviceGroup.Key key = new DeviceGroup.Key(account.getAccountID(), groupID);
        // Checking existence first makes a missing group return null rather than an unsaved
        // record.
        if (!key.exists()) {
            return null;
        }
        DeviceGroup grp = key.getDBRecord(true);
        // Attaches the caller's Account object to the loaded record.
        grp.setAccount(account);
        return grp;
    }

    /* the groups the device is in, "*" (all devices) first */
    public static Collection<String> getDeviceGroupsForDevice(String accountID, String deviceID)
        throws DBException
    {
        // LinkedHashSet keeps insertion order and drops duplicates, so "*" stays first, followed
        // by the stored groups in groupID order, with each name appearing once.
        Collection<String> groups = new LinkedHashSet<String>();
        // Blank IDs give an empty collection without "*".
        if (StringTools.isBlank(accountID) || StringTools.isBlank(deviceID)) {
            return groups;
        }
        groups.add(ALL_DEVICES);
        // The query uses placeholders, and its WHERE clause matches the DeviceList key columns
        // accountID and deviceID.
        String sql = "SELECT " + DeviceList.FLD_groupID + " FROM " + DeviceList.TABLE_NAME() +
            " WHERE " + DeviceList.FLD_accountID + "=? AND " + DeviceList.FLD_deviceID + "=?" +
            " ORDER BY " + DeviceList.FLD_groupID;
        DBConnection dbc = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            dbc = DBConnection.getDefaultConnection();
            // Parameters are lowercased to match how DeviceList.Key stores IDs; otherwise
            // mixed-case input would find no rows.
            stmt = dbc.prepare(sql, java.util.Arrays.asList(accountID.toLowerCase(), deviceID.toLowerCase()));
            rs = stmt.executeQuery();
            while (rs.next()) {
                groups.add(rs.getString(1));
            }
        } catch (SQLException sqe) {
            // SQL failures reach the caller as DBException, and the partly filled collection is
            // discarded.
            throw new DBException("DeviceGroups of a Device", sqe);
        } finally {
            // The connection, statement and result set are released in the finally block, whether
            // the query succeeds or fails.
            DBConnection.release(dbc, stmt, rs);
        }
        return groups;
    }

    /* true if the device is a member of the group ("*" holds every device) */
    public static boolean isDeviceInDeviceGroup(String accountID, String groupID, String deviceID)
    {
        if (StringTools.isBlank(accountID) || StringTools.isBlank(groupID) || StringTools.isBlank(deviceID)) {
            return false;
        }
        // "*" matches any device without reading the table; the comparison is exact, so " *" is
        // not treated as "*".
        if (groupID.equals(ALL_DEVICES)) {
            return true;
        }
        try {
            // True only when a DeviceList row exists for this account, group and device, all
            // lowercased by the key.
            return (new DeviceList.Key(accountID, groupID, deviceID)).exists();
        } catch (DBException dbe) {
            Print.logError("Unable to read DeviceGroup membership: " + dbe);
            return false;
        }
    }

    // ------------------------------------------------------------------------

    public static class Key
        extends AccountRecord.AccountKey<DeviceGroup>
    {
        public Key()
        {
            super();
        }
        public Key(String accountID, String groupID)
        {
            // Null IDs become "" and others are lowercased, so key lookups ignore case.
            super.setKeyValue(FLD_accountID, (accountID != null)? accountID.toLowerCase() : "");
            super.setKeyValue(FLD_groupID  , (groupID   != null)? groupID.toLowerCase()   : "");
        }
        public DBFactory<DeviceGroup> getFactory()
        {
            return DeviceGroup.getFactory();
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** <code>DeviceList</code> table: one row per member device of a DeviceGroup.
    **/
    public static class DeviceList
        extends DeviceRecord<DeviceList>
    {

        public static final String _TABLE_NAME          = "DeviceList";
        public static String TABLE_NAME() { return DBProvider._translateTableName(_TABLE_NAME); }

        public static final String FLD_groupID          = "groupID";

        /**
         * Each member row is identified by accountID, groupID and deviceID, as set by
         * DeviceList.Key.
         */
        private static DBField FieldInfo[] = {
            newField_accountID(true),
            GroupRecord.newField_groupID(true),
            newField_deviceID(true),
            newField_lastUpdateTime(),
            newField_creationTime(),
        };

        private static DBFactory<DeviceList> factory = null;
        public static DBFactory<DeviceList> getFactory()
        {
            if (factory == null) {
                factory = DBFactory.createDBFactory(
                    TABLE_NAME(),
                    FieldInfo,
                    DBFactory.KeyType.PRIMARY,
                    DeviceList.class,
                    DeviceList.Key.class,
                    true/*editable*/, true/*viewable*/);
                // Registers Account, DeviceGroup and Device as parent tables of each membership
                // row.
                factory.addParentTable(Account.TABLE_NAME());
                factory.addParentTable(DeviceGroup.TABLE_NAME());
                factory.addParentTable(Device.TABLE_NAME());
            }
            return factory;
        }

        public DeviceList()
        {
            super();
        }

        public DeviceList(DeviceList.Key key)
        {
            super(key);
        }

        public void setCreationDefaultValues()
        {
            super.setRuntimeDefaultValues();
        }

        public static class Key
            extends DeviceRecord.DeviceKey<DeviceList>
        {
            public Key()
            {
                super();
            }
            public Key(String accountID, String groupID, String deviceID)
            {
                // Uses the same lowercasing and null-to-"" rule as DeviceGroup.Key, so membership
                // rows line up with their group's key.
                super.setKeyValue(FLD_accountID, (accountID != null)? accountID.toLowerCase() : "");
                super.setKeyValue(FLD_groupID  , (groupID   != null)? groupID.toLowerCase()   : "");
                super.setKeyValue(FLD_deviceID , (deviceID  != null)? deviceID.toLowerCase()  : "");
            }
            public DBFactory<DeviceList> getFactory()
            {
                // Connects this key to the DeviceList factory, which exists() and record loading
                // go through.
                return DeviceList.getFactory();
            }
        }

    }

}
