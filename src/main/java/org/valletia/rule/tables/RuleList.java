/*
 * Stores and queries links between an account's rules and the devices, device groups and status
 * codes that rules apply to. A device or group column holding "*" matches every device or group,
 * "-" means none, and status code 0 matches every code. Each static query builds a DBSelect with a
 * DBWhere on the shared factory and runs it on the default connection. Each query closes or
 * releases its result set, statement and connection in a finally block. Device lookups can merge
 * in rows for the device's groups, depending on a configuration flag that is read once and cached.
 * The two set-entry methods delete every row of a rule before inserting one new row, and main is a
 * command-line tool over these operations.
 */
package org.valletia.rule.tables;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.valletia.db.DBConfig;
import org.valletia.db.DeviceRecord;
import org.valletia.db.GroupRecord;
import org.valletia.db.RuleFactory;
import org.valletia.db.StatusCodes;
import org.valletia.db.tables.Account;
import org.valletia.db.tables.Device;
import org.valletia.db.tables.DeviceGroup;
import org.valletia.dbtools.DBConnection;
import org.valletia.dbtools.DBDelete;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBProvider;
import org.valletia.dbtools.DBRecordKey;
import org.valletia.dbtools.DBSelect;
import org.valletia.dbtools.DBWhere;
import org.valletia.rule.EventRuleFactory;
import org.valletia.util.I18N;
import org.valletia.util.ListTools;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.StringTools;

/**
 * One row of the rule association table. The nested Key class sets five key values: accountID,
 * deviceID, groupID, statusCode and ruleID.
 */
public class RuleList
    extends DeviceRecord<RuleList>
{

    // ------------------------------------------------------------------------

    public  static final int            ALL_CODES               = 0;

    /**
     * Stored in the deviceID column to apply a rule to every device; device queries with a
     * specific device also match rows holding this value.
     */
    public  static final String         ALL_DEVICES             = "*"; // Wildcard
    /**
     * Single shared array that getDeviceIDsForStatusCode returns once it meets a wildcard device
     * row.
     */
    public  static final String         ALL_DEVICES_ARRAY[]     = new String[] { ALL_DEVICES };
    /**
     * Factory default for deviceID, also used by setDeviceID and Key for a blank or null device. A
     * row holding it is not tied to any one device, such as a group-only row.
     */
    public  static final String         NO_DEVICES              = "-"; // None

    /**
     * Group counterpart of ALL_DEVICES, used when a group entry is set with a blank group ID.
     */
    public  static final String         ALL_GROUPS              = "*"; // Wildcard
    public  static final String         ALL_GROUPS_ARRAY[]      = new String[] { ALL_GROUPS };
    /**
     * Factory default for groupID and the value that Key and setGroupID use for a null or blank
     * group; passing it to setSingleGroupRuleListEntry only clears the rule's rows.
     */
    public  static final String         NO_GROUPS               = "-"; // None

    // ------------------------------------------------------------------------

    private static int IncludeDeviceGroupRules = -1; // -1:unknown, 0:false, 1:true
    /**
     * Reads "RuleList.includeGroupRules" on the first call only and caches the answer in a
     * tri-state int, where -1 means not yet read. Later configuration changes are not seen.
     */
    public static boolean IncludeDeviceGroupRules() {
        if (IncludeDeviceGroupRules < 0) {
            boolean igr = RTConfig.getBoolean("RuleList.includeGroupRules", false);
            // Group rules need the groupID column, so the flag is forced off with a warning when
            // the factory lacks that field. The check may itself create the factory through
            // getFactory.
            if (igr && !RuleList.getFactory().hasField(FLD_groupID)) {
                Print.logWarn("\"RuleList.includeGroupRules=true\" specified, but 'RuleList' table does not have '" + FLD_groupID + "' column enabled");
                igr = false;
            }
            IncludeDeviceGroupRules = igr? 1 : 0;
        }
        return (IncludeDeviceGroupRules == 1);
    }

    // ------------------------------------------------------------------------

    public  static final String         _TABLE_NAME             = "RuleList";
    /**
     * The table name passes through the provider's translation, so the SQL name can differ from
     * "RuleList".
     */
    public static String TABLE_NAME() {
        return DBProvider._translateTableName(_TABLE_NAME);
    }

    /**
     * Column names used both in the field table and in the where clauses built below.
     */
    public static final String FLD_statusCode     = "statusCode";
    public static final String FLD_ruleID         = "ruleID";
    public static final String FLD_groupID        = "groupID";

    // ------------------------------------------------------------------------

    private static DBField FieldInfo[] = {
        // RuleList table fields
        newField_accountID(true),
        newField_deviceID(true),
        GroupRecord.newField_groupID(true),
        new DBField(FLD_statusCode  , int.class   , "UINT32"              , "Status Code", "key=true editor=statusCode dftval=0"        ),
        new DBField(FLD_ruleID      , String.class, DBField.TYPE_RULE_ID(), "Rule ID"    , "key=true"                                   ),
        // common
        newField_lastUpdateTime(),
        newField_lastUpdateUser(true),
        newField_creationTime(),
    };

    // ------------------------------------------------------------------------

    /* factory constructor */
    private static DBFactory<RuleList> factory = null;
    /**
     * Creates the factory lazily on the first call and returns the same instance afterwards.
     * Parent tables and field defaults are set only once, during creation.
     */
    public static DBFactory<RuleList> getFactory() {
        if (factory == null) {
            factory = DBFactory.createDBFactory(
                TABLE_NAME(),
                FieldInfo,
                DBFactory.KeyType.PRIMARY,
                RuleList.class, 
                Key.class, 
                true, true);
            // Account, Device and Rule are registered as parent tables of this one.
            factory.addParentTable(Account.TABLE_NAME());
            factory.addParentTable(Device.TABLE_NAME());
            factory.addParentTable(Rule.TABLE_NAME());
            // These defaults give a row with no device, group or code the values "-", "-" and 0,
            // matching what Key uses for null parts.
            factory.setFieldDefaultValue(FLD_deviceID   , NO_DEVICES);
            factory.setFieldDefaultValue(FLD_groupID    , NO_GROUPS);
            factory.setFieldDefaultValue(FLD_statusCode , new Integer(ALL_CODES));
        }
        return factory;
    }

    /* Bean instance */
    public RuleList() {
        super();
    }

    /* database record */
    public RuleList(Key key) {
        super(key);
    }

    // ------------------------------------------------------------------------

    /* table description */
    public static String getTableDescription(Locale loc) {
        I18N i18n = I18N.getI18N(RuleList.class, loc);
        return i18n.getString("RuleList.description",
            "This table defines Device and StatusCode specific Rule associations.");
    }

    // ------------------------------------------------------------------------

    // "deviceID" is defined in parent

    // ------------------------------------------------------------------------

    public void setDeviceID(String devID) {
        // Blank or null device IDs are stored as "-", never as an empty string.
        super.setDeviceID((!StringTools.isBlank(devID))? devID : NO_DEVICES);
    }

    // ------------------------------------------------------------------------

    public String getGroupID() {
        // Trims the stored group ID before returning it.
        return StringTools.trim((String)this.getFieldValue(FLD_groupID));
    }

    public void setGroupID(String val) {
        // A blank value becomes "-"; any other value is trimmed before it is stored.
        this.setFieldValue(FLD_groupID, (!StringTools.isBlank(val)? StringTools.trim(val) : NO_GROUPS));
    }

    // ------------------------------------------------------------------------

    public int getStatusCode() {
        Integer i = (Integer)this.getFieldValue(FLD_statusCode);
        // A missing value reads as 0, which queries treat as "all codes".
        return (i != null)? i.intValue() : ALL_CODES;
    }

    // "statusCode" is part of primary Key

    // ------------------------------------------------------------------------

    public String getRuleID() {
        String s = (String)this.getFieldValue(FLD_ruleID);
        // Never returns null; a missing rule ID reads as "".
        return (s != null)? s : "";
    }

    // ------------------------------------------------------------------------

    public String toString() {
        // Builds "account/device/0x<hex code>/rule"; the group ID is left out of this text.
        String sep = "/";
        StringBuffer sb = new StringBuffer();
        sb.append(this.getAccountID());
        sb.append(sep);
        sb.append(this.getDeviceID());
        sb.append(sep);
        sb.append("0x").append(StringTools.toHexString(this.getStatusCode(),16));
        sb.append(sep);
        sb.append(this.getRuleID());
        return sb.toString();
    }

    // ------------------------------------------------------------------------

    public void setCreationDefaultValues() {
    }

    // ========================================================================

    public static Collection<RuleList> getRuleList(String acct, String rid, long lmt)
        throws DBException
    {
        // Returns all rows of an account, or only those of one rule when rid is non-blank, ordered
        // by ruleID and limited by lmt. A blank account gives null rather than an empty
        // collection.
        if (StringTools.isBlank(acct)) {
            return null;
        }

        /* return rules */
        List<RuleList> rules = new Vector<RuleList>();

        /* get rules */
        DBConnection dbc = null;
        Statement    stmt = null;
        ResultSet    rs   = null;
        try {

            /* select */
            DBSelect<RuleList> dbsel = new DBSelect<RuleList>(RuleList.getFactory());

            /* where */
            DBWhere dbwh = dbsel.createDBWhere();
            // The rule filter is optional; a blank rid selects every row of the account.
            if (!StringTools.isBlank(rid)) {
                dbsel.setWhere(dbwh.WHERE_(
                    dbwh.AND(
                        dbwh.EQ(RuleList.FLD_accountID , acct),
                        dbwh.EQ(RuleList.FLD_ruleID    , rid)
                    )
                ));
            } else {
                dbsel.setWhere(dbwh.WHERE_(
                    dbwh.EQ(RuleList.FLD_accountID , acct)
                ));
            }

            /* order by */
            dbsel.setOrderByFields(new String[] { RuleList.FLD_ruleID });

            /* limit */
            dbsel.setLimit(lmt);

            /* get connection */
            dbc  = DBConnection.getDefaultConnection();
            // Rows are read in ruleID order, since setOrderByFields and setLimit were applied
            // before the SQL text was built.
            stmt = dbc.execute(dbsel.toString());
            rs   = stmt.getResultSet();
            while (rs.next()) {
                String aid = rs.getString(RuleList.FLD_accountID);
                String did = rs.getString(RuleList.FLD_deviceID);
                String gid = rs.getString(RuleList.FLD_groupID);
                int    sc  = rs.getInt(   RuleList.FLD_statusCode);
                String ruleID = rs.getString(RuleList.FLD_ruleID);
                // The key is rebuilt from the five key columns, which lowercases the IDs.
                // setAllFieldValues then loads the remaining columns from the same row.
                Key      k = new Key(aid, did, gid, sc, ruleID);
                RuleList r = new RuleList(k);
                r.setAllFieldValues(rs);
                rules.add(r);
            }
            
        } catch (SQLException se) {
            // Only SQLException is wrapped here; a DBException raised while building or running
            // the query passes through unchanged.
            throw new DBException("Getting Account/Rule RuleList", se);
        } finally {
            // Closing errors are ignored so they cannot hide an earlier exception, and the
            // connection is always handed back.
            if (rs   != null) { try { rs.close();   } catch (Throwable t) {} }
            if (stmt != null) { try { stmt.close(); } catch (Throwable t) {} }
            DBConnection.release(dbc);
        }

        /* return */
        return rules;

    }

    // ------------------------------------------------------------------------

    public static Collection<String> getRulesForDevice(Device rcdDev, int code) // all rules
        throws DBException
    {
        // Delegates with allCodes false, so only rows for the given code or for code 0 count; a
        // null device gives null.
        if (rcdDev != null) {
            return RuleList.getRulesForDevice(rcdDev.getAccountID(), rcdDev.getDeviceID(), false/*all-codes*/, code);
        } else {
            return null;
        }
    }

    /**
     * Returns the distinct rule IDs that apply to a device and status code. The HashSet removes
     * duplicates between the device query and the group query, and it keeps no particular order. A
     * blank account gives null.
     */
    protected static Collection<String> getRulesForDevice(String acct, String devID, boolean allCodes, int code)
        throws DBException
    {

        /* validate account */
        if (StringTools.isBlank(acct)) {
            return null;
        }

        /* valid device */
        if (StringTools.isBlank(devID)) {
            // A blank device becomes "*", so only rules stored for all devices are found.
            devID = RuleList.ALL_DEVICES;
        }

        /* valid code */
        if (code <= 0) {
            // Zero or a negative code is treated as 0, meaning only rows stored for all codes
            // qualify.
            code = RuleList.ALL_CODES;
        }

        /* return rules */
        Collection<String> rules = new HashSet<String>();

        /* get rules */
        DBConnection dbc = null;
        Statement    stmt = null;
        ResultSet    rs   = null;
        try {

            /* select */
            DBSelect<RuleList> dbsel = new DBSelect<RuleList>(RuleList.getFactory());
            dbsel.setSelectedFields(new String[] { RuleList.FLD_ruleID });

            /* where */
            DBWhere dbwh = dbsel.createDBWhere();
            // For device "d1" and code 5 this builds accountID=acct AND (deviceID='*' OR
            // deviceID='d1') AND (statusCode=0 OR statusCode=5). When allCodes is true, null is
            // passed in place of the status-code term. Rows whose deviceID is "-", such as group
            // rows, never match this first query.
            dbsel.setWhere(dbwh.WHERE_(
                dbwh.AND(
                    dbwh.EQ(RuleList.FLD_accountID , acct),
                    (devID.equals(ALL_DEVICES)?
                        dbwh.EQ(RuleList.FLD_deviceID , ALL_DEVICES) :
                        dbwh.OR(dbwh.EQ(RuleList.FLD_deviceID , ALL_DEVICES),
                            dbwh.EQ(RuleList.FLD_deviceID , devID))
                    ),
                    (allCodes?
                        null :
                        (code == ALL_CODES?
                            dbwh.EQ(RuleList.FLD_statusCode, ALL_CODES) :
                            dbwh.OR(
                                dbwh.EQ(RuleList.FLD_statusCode, ALL_CODES),
                                dbwh.EQ(RuleList.FLD_statusCode, code)
                            )
                        )
                    )
                )
            ));

            /* order by */
            dbsel.setOrderByFields(new String[] { RuleList.FLD_ruleID });

            /* get connection */
            dbc  = DBConnection.getDefaultConnection();
            stmt = dbc.execute(dbsel.toString());
            rs   = stmt.getResultSet();
            while (rs.next()) {
                String rid = rs.getString(RuleList.FLD_ruleID);
                rules.add(rid);
            }

        } catch (SQLException sqe) {
            throw new DBException("Getting Account/Device RuleList", sqe);
        } finally {
            // This release overload takes the statement and result set as well, instead of closing
            // them one by one as the other queries do.
            DBConnection.release(dbc, stmt, rs);
        }

        /* device groups */
        if (IncludeDeviceGroupRules() && !devID.equals(ALL_DEVICES)) {
            dbc = null;
            stmt = null;
            rs = null;
            try {
                // Looks up the groups that contain this device; with no groups the second query is
                // skipped and the device rows alone are returned.
                Collection<String> grpIDs = DeviceGroup.getDeviceGroupsForDevice(acct, devID);
                if (!ListTools.isEmpty(grpIDs)) {
                    /* select */
                    DBSelect<RuleList> dbsel = new DBSelect<RuleList>(RuleList.getFactory());
                    dbsel.setSelectedFields(new String[] { RuleList.FLD_ruleID });
                    /* where */
                    DBWhere dbwh = dbsel.createDBWhere();
                    // The clause is assembled as text: the account test, then AND groupID IN (the
                    // device's groups), then the same code test as the first query unless allCodes
                    // is set. WHERE_ then wraps the finished string.
                    dbwh.append(dbwh.EQ(RuleList.FLD_accountID , acct)); 
                    dbwh.append(dbwh.AND_(dbwh.INLIST(RuleList.FLD_groupID, grpIDs)));
                    if (!allCodes) {
                        dbwh.append(dbwh.AND_(
                            (code == ALL_CODES)?
                            dbwh.EQ(RuleList.FLD_statusCode, ALL_CODES) :
                            dbwh.OR(
                                dbwh.EQ(RuleList.FLD_statusCode, ALL_CODES),
                                dbwh.EQ(RuleList.FLD_statusCode, code)
                            )
                        ));
                    }
                    // The clause text is wrapped only now, after every term has been appended.
                    dbsel.setWhere(dbwh.WHERE_(dbwh.toString()));
                    /* order by */
                    dbsel.setOrderByFields(new String[] { RuleList.FLD_ruleID });
                    /* get rules */
                    dbc  = DBConnection.getDefaultConnection();
                    stmt = dbc.execute(dbsel.toString());
                    rs   = stmt.getResultSet();
                    while (rs.next()) {
                        String rid = rs.getString(RuleList.FLD_ruleID);
                        rules.add(rid);
                    }
                }
            } catch (SQLException sqe) {
                // Same wrapping as the first query; rule IDs found for the groups are added to the
                // set already filled by the device query.
                throw new DBException("Getting Account/Device RuleList", sqe);
            } finally {
                if (rs   != null) { try { rs.close();   } catch (Throwable t) {} }
                if (stmt != null) { try { stmt.close(); } catch (Throwable t) {} }
                DBConnection.release(dbc);
            }
        }

        /* return */
        return rules;

    }

    // ------------------------------------------------------------------------

    public static int[] getStatusCodesForDeviceID(Rule rcdRul, String devID, boolean allCodes)
        throws DBException
    {

        /* invalid rule */
        if (rcdRul == null) {
            // A null rule is logged and yields null rather than an empty array.
            Print.logWarn("Specified Rule is null!");
            return null;
        }

        /* rule details */
        String acct = rcdRul.getAccountID();
        String rid  = rcdRul.getRuleID();

        /* valid device */
        if (StringTools.isBlank(devID)) {
            // A blank device becomes "*", so only the rule's all-devices rows are examined.
            devID = RuleList.ALL_DEVICES;
        }

        /* return codes */
        List<Integer> codes = new Vector<Integer>();

        /* get codes */
        DBConnection dbc = null;
        Statement    stmt = null;
        ResultSet    rs   = null;
        try {

            /* select */
            DBSelect<RuleList> dbsel = new DBSelect<RuleList>(RuleList.getFactory());
            dbsel.setSelectedFields(new String[] { RuleList.FLD_statusCode });

            /* where */
            DBWhere dbwh = dbsel.createDBWhere();
            // When devID is "*" or allCodes is set, the device term is an exact match on devID;
            // otherwise rows for devID or for "*" both count. No status-code term is added, so
            // every code linked to the rule is returned. With rule "r1" and device "d1" (allCodes
            // false), rows (*, 0) and (d1, 5) yield [0, 5].
            dbsel.setWhere(dbwh.WHERE_(
                dbwh.AND(
                    dbwh.EQ(RuleList.FLD_accountID , acct),
                    (devID.equals(ALL_DEVICES) || allCodes?
                        dbwh.EQ(RuleList.FLD_deviceID , devID) :
                        dbwh.OR(dbwh.EQ(RuleList.FLD_deviceID , ALL_DEVICES),
                            dbwh.EQ(RuleList.FLD_deviceID , devID))
                    ),
                    dbwh.EQ(RuleList.FLD_ruleID, rid)
                )
            ));

            /* order by */
            dbsel.setOrderByFields(new String[] { RuleList.FLD_statusCode });

            /* get connection */
            dbc  = DBConnection.getDefaultConnection();
            stmt = dbc.execute(dbsel.toString());
            rs   = stmt.getResultSet();
            while (rs.next()) {
                // Codes arrive in ascending order. The list keeps repeats, so a code stored both
                // for "*" and for the device appears twice.
                int code = rs.getInt(RuleList.FLD_statusCode);
                codes.add(new Integer(code));
            }
            
        } catch (SQLException sqe) {
            throw new DBException("Getting Account/Device RuleList", sqe);
        } finally {
            if (rs   != null) { try { rs.close();   } catch (Throwable t) {} }
            if (stmt != null) { try { stmt.close(); } catch (Throwable t) {} }
            DBConnection.release(dbc);
        }

        /* return */
        int codeA[] = new int[codes.size()];
        for (int i = 0; i < codes.size(); i++) {
            codeA[i] = codes.get(i).intValue();
        }
        return codeA;

    }

    // ------------------------------------------------------------------------

    public static String[] getDeviceIDsForStatusCode(Rule rcdRul, int code, boolean allCodes)
        throws DBException
    {

        /* invalid rule */
        if (rcdRul == null) {
            // A null rule is logged and yields null.
            Print.logWarn("Specified Rule is null!");
            return null;
        }

        /* rule details */
        String acct = rcdRul.getAccountID();
        String rid  = rcdRul.getRuleID();

        /* valid code */
        if (code < 0) {
            // Only negative codes are replaced; 0 already means "all codes" and is left as is.
            code = RuleList.ALL_CODES;
        }

        /* return devices */
        boolean allDevsFound = false;
        List<String> devIDs = new Vector<String>();

        /* get devices */
        DBConnection dbc = null;
        Statement    stmt = null;
        ResultSet    rs   = null;
        try {

            /* select */
            DBSelect<RuleList> dbsel = new DBSelect<RuleList>(RuleList.getFactory());
            dbsel.setSelectedFields(new String[] { RuleList.FLD_deviceID });

            /* where */
            DBWhere dbwh = dbsel.createDBWhere();
            // With code 0 or allCodes set, only rows stored under exactly that code are read;
            // otherwise rows for the code or for 0 both count. For code 5 this matches
            // statusCode=0 OR statusCode=5 for the given rule.
            dbsel.setWhere(dbwh.WHERE_(
                dbwh.AND(
                    dbwh.EQ(RuleList.FLD_accountID , acct),
                    (code == ALL_CODES || allCodes?
                        dbwh.EQ(RuleList.FLD_statusCode, code) :
                        dbwh.OR(dbwh.EQ(RuleList.FLD_statusCode, ALL_CODES),
                            dbwh.EQ(RuleList.FLD_statusCode, code))
                    ),
                    dbwh.EQ(RuleList.FLD_ruleID, rid)
                )
            ));

            /* order by */
            dbsel.setOrderByFields(new String[] { RuleList.FLD_deviceID });

            /* get connection */
            dbc  = DBConnection.getDefaultConnection();
            stmt = dbc.execute(dbsel.toString());
            rs   = stmt.getResultSet();
            while (rs.next()) {
                String did = rs.getString(RuleList.FLD_deviceID);
                // The first "*" row ends the scan, and any device IDs collected before it are
                // dropped in favour of the wildcard answer.
                if (RuleList.ALL_DEVICES.equals(did)) {
                    allDevsFound = true;
                    break;
                } else {
                    devIDs.add(did);
                }
            }
            
        } catch (SQLException sqe) {
            throw new DBException("Getting Account/StatusCode RuleList", sqe);
        } finally {
            if (rs   != null) { try { rs.close();   } catch (Throwable t) {} }
            if (stmt != null) { try { stmt.close(); } catch (Throwable t) {} }
            DBConnection.release(dbc);
        }

        /* return */
        if (allDevsFound) {
            // Returns the shared wildcard array instead of a fresh one.
            return RuleList.ALL_DEVICES_ARRAY;
        } else {
            return devIDs.toArray(new String[devIDs.size()]);
        }

    }

    // ------------------------------------------------------------------------

    /**
    *** Deletes the specified associated rules
    *** @param acct     The associated account
    *** @param rid      The associated Rule
    *** @param devID    The associated Device
    *** @param groupID  The associated Group
    *** @param code     The associated status code
    *** @throws DBException  If a database error occurs
    **/
    public static void deleteRules(String acct, String rid, String devID, String groupID, int code)
        throws DBException
    {
        // Deletes by partial key: account and rule are always set, while device, group and code
        // are set only when given. A code of 0 limits the delete to all-codes rows, and any
        // negative code leaves the code unrestricted.
        DBConnection dbc = null;
        try {

            /* key */
            DBRecordKey dbk = new Key();
            dbk.setFieldValue(FLD_accountID  , acct);
            dbk.setFieldValue(FLD_ruleID     , rid);
            if (!StringTools.isBlank(devID)) {
                dbk.setFieldValue(RuleList.FLD_deviceID , devID);
            }
            if (!StringTools.isBlank(groupID)) {
                dbk.setFieldValue(RuleList.FLD_groupID  , groupID);
            }
            if (code >= 0) {
                dbk.setFieldValue(FLD_statusCode , code);
            }
            // The existence test only decides whether a warning is logged; the delete runs either
            // way.
            if (!dbk.exists(DBWhere.KEY_PARTIAL_ALL)) {
                Print.logWarn("RuleList Key does not exist: " + dbk + " (attempting delete anyway)");
            }

            /* delete */
            DBDelete dd = new DBDelete(RuleList.getFactory());
            // Uses the same partial-key mode as the existence test above, so the delete covers the
            // rows that test looked for.
            dd.setWhere(dbk.getWhereClause(DBWhere.KEY_PARTIAL_ALL));
            dbc = DBConnection.getDefaultConnection();
            dbc.executeUpdate(dd.toString());

        } catch (SQLException sqe) {
            throw new DBException("Deleting Rules", sqe);
        } finally {
            DBConnection.release(dbc);
        }
    }

    /**
    *** Deletes the specified associated rules
    *** @param acct  The associated account
    *** @param rid   The associated Rule
    *** @throws DBException  If a database error occurs
    **/
    public static void deleteRules(String acct, String rid)
        throws DBException
    {
        // Removes every row of the rule in the account, whatever its device, group or code.
        DBConnection dbc = null;
        try {
            
            /* key */
            DBRecordKey dbk = new Key();
            dbk.setFieldValue(FLD_accountID, acct);
            dbk.setFieldValue(FLD_ruleID   , rid);

            /* delete */
            DBDelete dd = new DBDelete(RuleList.getFactory());
            dd.setWhere(dbk.getWhereClause(DBWhere.KEY_PARTIAL_ALL));
            dbc = DBConnection.getDefaultConnection();
            dbc.executeUpdate(dd.toString());

        } catch (SQLException sqe) {
            throw new DBException("Deleting Rules", sqe);
        } finally {
            DBConnection.release(dbc);
        }
    }

    /**
    *** Clears existing RuleList entries for the Rule-ID.
    *** @param acct  The associated account
    *** @param rid   The associated Rule
    **/
    public static boolean clearRuleListEntries(String acct, String rid)
    {
        // Turns a database failure into a logged error and a false result, so callers can test a
        // boolean instead of catching.
        try {
            RuleList.deleteRules(acct, rid);
            return true; // successful
        } catch (DBException dbe) {
            Print.logException("Error deleting existing Rule entries from the RuleList table", dbe);
            return false; // failed
        }
    }

    /**
    *** Sets a single Group in the RuleList table.
    *** @param acctId    The Account-ID
    *** @param rid       The Rule-ID
    *** @param groupId   The Group-ID
    *** @param statCode  The status code
    **/
    public static boolean setSingleGroupRuleListEntry(String acctId, String rid, String groupId, int statCode)
    {

        /* group-id */
        if (StringTools.isBlank(groupId)) {
            // A blank group means the rule applies to all groups.
            groupId = ALL_GROUPS;
        }

        /* status-code */
        statCode = (statCode > 0)? statCode : ALL_CODES; 

        /* clear existing entries */
        if (!RuleList.clearRuleListEntries(acctId, rid)) {
            // If the old rows could not be removed, no new row is written, which avoids leaving
            // the rule with mixed old and new entries.
            return false; // INTERNAL ERROR: unable to clean existing records
        }

        /* add new entry */
        if (!groupId.equals(NO_GROUPS)) {
            // When "statCode==0" the RuleList entry does not have an associated status code
            RuleList.Key ruleKey = new RuleList.Key(acctId, null, groupId, statCode, rid);
            // With a null device the Key stores "-", so the new row is tied only to the group. The
            // IDs are lowercased by the Key constructor.
            try {
                // Right after the clear the row should be absent; if it is present, only a warning
                // is logged and the result is still true.
                if (ruleKey.exists()) {
                    Print.logWarn("RuleList entry already exists: " + ruleKey);
                } else {
                    // getDBRecord gives a record for this key, which save then writes to the
                    // table.
                    RuleList rl = ruleKey.getDBRecord();
                    rl.setCreationDefaultValues();
                    rl.save();
                }
                return true;
            } catch (DBException dbe) {
                Print.logException("Error adding Group RuleList entry: " + ruleKey, dbe);
                return false;
            }
        }
        // Reached when the group is "-": the rule's rows were cleared and nothing was added, which
        // still counts as success.
        return true;

    }

    /**
    *** Sets a single Device in the RuleList table.
    *** @param acctId    The Account-ID
    *** @param rid       The Rule-ID
    *** @param devId     The Device-ID
    *** @param statCode  The status code
    **/
    public static boolean setSingleDeviceRuleListEntry(String acctId, String rid, String devId, int statCode)
    {

        /* device-id */
        if (StringTools.isBlank(devId)) {
            // A blank device means the rule applies to all devices.
            devId = RuleList.ALL_DEVICES;
        }

        /* status-code */
        statCode = (statCode > 0)? statCode : RuleList.ALL_CODES; 

        /* clear existing entries */
        if (!RuleList.clearRuleListEntries(acctId, rid)) {
            // Stops before inserting if the old rows of the rule could not be deleted.
            return false; // INTERNAL ERROR: unable to clean existing records
        }

        /* add new entry */
        if (!devId.equals(NO_DEVICES)) {
            // When "statCode==0" the RuleList entry does not have an associated status code
            RuleList.Key ruleKey = new RuleList.Key(acctId, devId, null, statCode, rid);
            // A null group becomes "-", so this row is tied only to the device; the codes 0 and
            // below were already folded to 0.
            try {
                // An existing row is only warned about; the method still reports success.
                if (ruleKey.exists()) {
                    Print.logWarn("RuleList entry already exists: " + ruleKey);
                } else {
                    RuleList rl = ruleKey.getDBRecord();
                    rl.setCreationDefaultValues();
                    rl.save();
                }
                return true;
            } catch (DBException dbe) {
                Print.logException("Error adding Device RuleList entry: " + ruleKey, dbe);
                return false;
            }
        }

        // Reached when the device is "-": clearing the rule's rows is the whole effect.
        return true;

    }

    // ------------------------------------------------------------------------

    // RTConfig argument names
    private static final String ARG_ACCOUNT[]       = new String[] { "account", "acct" };
    /**
     * Each array lists the option names passed together to one RTConfig lookup in main, such as
     * "device" and "dev".
     */
    private static final String ARG_DEVICE[]        = new String[] { "device", "dev" };
    private static final String ARG_GROUP[]         = new String[] { "group", "grp" };
    private static final String ARG_CODE[]          = new String[] { "code" };
    private static final String ARG_RULE[]          = new String[] { "rule" };
    private static final String ARG_ADD[]           = new String[] { "add" };
    private static final String ARG_REMOVE[]        = new String[] { "remove", "delete" };
    private static final String ARG_DEVRULES[]      = new String[] { "devRules" };
    private static final String ARG_LIST[]          = new String[] { "list" };
    private static final String ARG_EXISTS[]        = new String[] { "exists" };
    /**
     * Holds the option names for -cron, which filters the -devRules listing by each rule's cron
     * flag.
     */
    private static final String ARG_CRON[]          = new String[] { "cron" };

    // ------------------------------------------------------------------------

    private static void usage()
    {
        // Prints the options and exits with status 1, so code after any usage() call never runs.
        Print.logInfo("Usage:");
        Print.logInfo("  java ... " + RuleList.class.getName() + " {options}");
        Print.logInfo("Common Options:");
        Print.logInfo("  -account=<id>      Acount ID which owns RuleList");
        Print.logInfo("  -device=<id>       Device ID which owns RuleList");
        Print.logInfo("  -group=<id>        Group ID which owns RuleList");
        Print.logInfo("  -code=<code>       Status Code");
        Print.logInfo("  -rule=<id>         Rule ID");
        Print.logInfo("  -add               Add specified Rule to RuleList");
        Print.logInfo("  -remove            Remove specified Rule from RuleList");
        Print.logInfo("  -devRules[=all]    List Device Rules");
        Print.logInfo("  -list              List RuleList entries");
        Print.logInfo("  -exists            Checks for existance of partially specified keys");
        Print.logInfo("  -cron[=true|false] True to list cron rules, False for non-cron rules");
        System.exit(1);
    }

    /**
    *** Main entry point
    *** @param argv  The command-line arguments
    **/
    public static void main(String argv[]) 
    {
        // Initialises configuration from the arguments, then validates account, device or group,
        // code and rule. It then acts in this order: -exists and -remove each exit when done,
        // while -add, -devRules and -list can all run in one call. opts counts the actions that
        // ran.
        DBConfig.cmdLineInit(argv,true);  // main
        String  acctID  = RTConfig.getString(ARG_ACCOUNT, null);
        String  devID   = RTConfig.getString(ARG_DEVICE , null);
        String  grpID   = RTConfig.getString(ARG_GROUP  , null);
        int     code    = RTConfig.getInt(   ARG_CODE   , -1);
        String  ruleID  = RTConfig.getString(ARG_RULE   , null);
        int     cron    = -1;
        String  cronStr = RTConfig.getString(ARG_CRON   , null);
        // "-cron" alone or "=true" sets cron to 1 and switches an EventRuleFactory into cron mode.
        // "=false" sets 0, and "=all" or any other text leaves -1, which disables cron filtering.
        if (cronStr != null) {
            if (cronStr.equals("") || cronStr.equalsIgnoreCase("true")) { // "-cron"
                cron = 1;
                RuleFactory rf = Device.getRuleFactory();
                if (rf instanceof EventRuleFactory) {
                    ((EventRuleFactory)rf).setCronMode(true);
                }
            } else
            if (cronStr.equalsIgnoreCase("false")) { // "-cron=false"
                cron = 0;
            } else
            if (cronStr.equalsIgnoreCase("all")) { // "-cron=all"
                cron = -1;
            }
        }
        // Only meaningful when cron is 0 or 1; the listing compares it with each rule's cron flag.
        boolean cronRules = (cron == 1)? true : false;
        int opts = 0;

        /* Account-ID */
        if ((acctID == null) || acctID.equals("")) {
            // usage() exits, so a missing account stops the tool here.
            Print.logError("Account-ID not specified.");
            usage();
        }

        /* Device-ID */
        boolean devSpec = !StringTools.isBlank(devID)? true : false;
        // A device value starting with "/" is read as the all-devices wildcard.
        if (devSpec && devID.startsWith("/")) {
            devID = ALL_DEVICES;
        }

        /* Group-ID */
        boolean grpSpec = !StringTools.isBlank(grpID)? true : false;
        // A group value starting with "/" is read as the all-groups wildcard.
        if (grpSpec && grpID.startsWith("/")) {
            grpID = ALL_GROUPS;
        }

        /* Device/Group */
        if (devSpec && grpSpec) {
            // An entry belongs to either a device or a group, never both.
            Print.logError("'device' and 'group' specifications are mutually exclusive");
            usage();
        }

        /* ListAll */
        if (!RTConfig.hasProperty(ARG_LIST) && (!devSpec && !grpSpec)) {
            // Unless -list is given, every action needs either a device or a group.
            Print.logError("One of 'device' or 'group' must be specified");
            usage();
        }

        /* status code */
        boolean codeSpec = (code >= 0)? true : false;
        // Only positive codes are checked against the known status codes; 0 skips the check.
        if ((code > 0) && !StatusCodes.IsValid(code,null)) {
            Print.logError("Invalid Status Code specified.");
            usage();
        }

        /* account? */
        Account acct = null;
        // Database errors exit with status 99, and a missing account exits through usage().
        try {
            acct = Account.getAccount(acctID);
            if (acct == null) {
                Print.logError("Account-ID does not exist: " + acctID);
                usage();
            }
        } catch (DBException dbe) {
            Print.logException("Error loading Account: " + acctID, dbe);
            System.exit(99);
        }

        /* device? */
        if (devSpec && !devID.equals(ALL_DEVICES)) {
            try {
                Device dev = Device.getDevice(acct, devID);
                if (dev == null) {
                    Print.logError("Device-ID does not exist: " + acctID + "/" + devID);
                    usage();
                }
            } catch (DBException dbe) {
                Print.logException("Error loading Device: " + acctID + "/" + devID, dbe);
                System.exit(99);
            }
        }

        /* group? */
        if (grpSpec && !grpID.equals(ALL_GROUPS)) {
            try {
                DeviceGroup grp = DeviceGroup.getDeviceGroup(acct, grpID);
                if (grp == null) {
                    Print.logError("Group-ID does not exist: " + acctID + "/" + grpID);
                    usage();
                }
            } catch (DBException dbe) {
                Print.logException("Error loading DeviceGroup: " + acctID + "/" + grpID, dbe);
                System.exit(99);
            }
        }

        /* rule ID */
        boolean ruleSpec = !StringTools.isBlank(ruleID)? true : false;
        // A given rule ID must exist in the account before any action runs.
        if (ruleSpec) {
            try {
                Rule r = Rule.getRule(acct, ruleID);
                if (r == null) {
                    Print.logError("Rule-ID does not exist: " + acctID + "/" + ruleID);
                    usage();
                }
            } catch (DBException dbe) {
                Print.logException("Error loading Rule: " + acctID + "/" + ruleID, dbe);
                System.exit(99);
            }
        }

        /* print descriptor */
        StringBuffer sb = new StringBuffer();
        sb.append(acctID);
        sb.append("/").append(devSpec? devID : NO_DEVICES);
        sb.append("/").append(grpSpec? grpID : NO_GROUPS);
        sb.append("/").append((code > 0)? (StatusCodes.GetHex(code) + "[" + StatusCodes.GetName(code,null) + "]") : "*");
        if (ruleSpec) {
            sb.append("/").append(ruleID);
        }

        /* exists */
        if (RTConfig.getBoolean(ARG_EXISTS,false)) {
            // Builds a partial key from the parts that were given and reports whether any row
            // matches. It exits with 0 whether or not a row is found, or with 99 on a database
            // error.
            opts++;
            StringBuffer keyString = new StringBuffer();
            DBRecordKey dbk = new Key();
            dbk.setFieldValue(FLD_accountID, acctID);
            keyString.append("Account=").append(acctID);
            if (!StringTools.isBlank(devID)) {
                keyString.append(", Device=").append(devID);
                dbk.setFieldValue(FLD_deviceID, devID);
            }
            if (!StringTools.isBlank(grpID)) {
                keyString.append(", Group=").append(grpID);
                dbk.setFieldValue(FLD_groupID, grpID);
            }
            if (code >= 0) {
                keyString.append(", StatusCode=").append(code);
                dbk.setFieldValue(FLD_statusCode, code);
            }
            if (!StringTools.isBlank(ruleID)) {
                keyString.append(", RuleID=").append(ruleID);
                dbk.setFieldValue(FLD_ruleID, ruleID);
            }
            try {
                Print.sysPrintln("Exists Key: " + keyString);
                if (dbk.exists(DBWhere.KEY_PARTIAL_ALL)) {
                    Print.sysPrintln("RuleList Key found: " + dbk);
                } else {
                    Print.sysPrintln("RuleList Key not found: " + dbk);
                }
            } catch (DBException dbe) {
                Print.logError("Error finding RuleList entry: " + dbk);
                dbe.printException();
                System.exit(99);
            }
            System.exit(0);
        }

        /* delete? */
        if (RTConfig.getBoolean(ARG_REMOVE,false)) {
            // Removing needs both a rule and a code; with code 0 only all-codes rows are deleted.
            opts++;
            if (!ruleSpec) {
                Print.logError("Rule-ID not specified.");
                usage();
            } else
            if (!codeSpec) {
                Print.logError("Status Code not specified.");
                usage();
            }
            try {
                String RID = ruleID;
                // Parts that were not given become null, and deleteRules leaves them out of the
                // key, so rows of any device or group match.
                String DID = devSpec? devID : null;
                String GID = grpSpec? grpID : null;
                int    SC  = code;
                RuleList.deleteRules(acctID, RID, DID, GID, SC);
            } catch (DBException dbe) {
                Print.logError("Error deleting RuleList entry: " + sb);
                dbe.printException();
                System.exit(99);
            }
            System.exit(0);
        }

        /* add? */
        if (RTConfig.getBoolean(ARG_ADD,false)) {
            // Adding needs a rule and a code. It does not exit afterwards, so -devRules and -list
            // in the same call still run.
            opts++;
            if (!ruleSpec) {
                Print.logError("Rule-ID not specified.");
                usage();
            } else
            if (!codeSpec) {
                Print.logError("Status Code not specified.");
                usage();
            }
            try {
                // The Key lowercases the IDs and stores "-" for the device or group that was not
                // given.
                Key dk = new Key(acctID, devSpec? devID : null, grpSpec? grpID : null, code, ruleID);
                if (dk.exists()) {
                    Print.logWarn("RuleList entry already exists: " + sb);
                } else {
                    RuleList rl = dk.getDBRecord();
                    rl.setCreationDefaultValues();
                    rl.save();
                    Print.logInfo("Added RuleList entry: " + sb);
                }
            } catch (DBException dbe) {
                Print.logError("Error adding RuleList entry: " + sb);
                dbe.printException();
                System.exit(99);
            }
        } 
        
        /* list Device rules */
        if (RTConfig.hasProperty(ARG_DEVRULES)) {
            // "-devRules=all" sets allCodes, which drops the status-code test from the device
            // lookup.
            boolean listAll = RTConfig.getString(ARG_DEVRULES,"").equalsIgnoreCase("all")? true : false;
            opts++;
            Print.sysPrintln("");
            try {
                if (devSpec) {
                    Print.sysPrintln("Account/Device/StatusCode: " + acctID + "/" + devID + "/" + code);
                    // Calls the protected lookup directly so listAll can be passed. Each returned
                    // ID is then loaded as a Rule before it is printed.
                    Collection<String> r = RuleList.getRulesForDevice(acctID, devID, listAll, code);
                    int count = 0;
                    for (String rid : r) {
                        Rule.Key rulKey = new Rule.Key(acctID, rid);
                        Rule rcdRul = rulKey.exists()? rulKey.getDBRecord(true) : null;
                        // Skips rules that no longer exist or are inactive; when cron is 0 or 1 it
                        // also skips rules whose cron flag does not match.
                        if (rcdRul == null) {
                            // skip, rule not found
                        } else
                        if (!rcdRul.isActive()) {
                            // skip, not active
                        } else
                        if ((cron >= 0) && (cronRules != rcdRul.getIsCronRule())) {
                            // skip, cron/non-cron rule
                        } else {
                            Print.sysPrintln(Rule.listRule(rcdRul, 2, null));
                            count++;
                        }
                    }
                    if (count == 0) {
                        Print.sysPrintln("  No Rules");
                    }
                } else {
                    // Without a device, the listing covers every rule of the account, and any
                    // group option is ignored here.
                    Print.sysPrintln("Account Rules: " + acctID);
                    Print.sysPrintln(Rule.listRules(acctID,null,2,null));
                }
            } catch (DBException dbe) {
                Print.logError("Error list Rules: " + acctID + "/" + devID + "/" + code);
                dbe.printException();
                System.exit(99);
            }
        } 

        /* list all */
        if (RTConfig.hasProperty(ARG_LIST)) {
            String listArg = RTConfig.getString(ARG_LIST,"");
            boolean listAll = listArg.equalsIgnoreCase("all")? true : false;
            opts++;
            Print.sysPrintln("");
            try {
                Print.sysPrintln("Account: " + acctID);
                // Lists the raw rows of the account, restricted to one rule when -rule was given,
                // with -1 passed as the limit.
                Collection<RuleList> rules = RuleList.getRuleList(acctID, ruleID, -1L);
                for (RuleList rl : rules) {
                    Print.sysPrintln("  -------------------------------------------");
                    Print.sysPrintln("  DeviceID  : " + rl.getDeviceID());
                    Print.sysPrintln("  GroupID   : " + rl.getGroupID());
                    Print.sysPrintln("  StatusCode: " + rl.getStatusCode());
                    Print.sysPrintln("  RuleID    : " + rl.getRuleID());
                }
            } catch (DBException dbe) {
                Print.logError("Error list Rules: " + acctID + "/" + devID + "/" + code);
                dbe.printException();
                System.exit(99);
            }
        }

        /* no options specified */
        if (opts == 0) {
            // Reached when validation passed but no action option was given; usage() then exits
            // with status 1.
            Print.logWarn("Missing options ...");
            usage();
        }

    }

    // ========================================================================

    /* Key class */
    public static class Key
        extends DeviceRecord.DeviceKey<RuleList>
    {
        /**
         * Empty key whose fields callers set one by one, as deleteRules and -exists do to form
         * partial keys.
         */
        public Key() {
            super();
        }
        /**
         * Lowercases each ID and fills in defaults: a null device or group becomes "-", and a null
         * account or rule becomes "". For example ("A1", null, "G1", 0, "R1") gives a1 / - / g1 /
         * 0 / r1.
         */
        public Key(String accountID, String deviceID, String groupID, int statusCode, String ruleID) {
            super();
            deviceID = (deviceID != null)? deviceID.toLowerCase() : NO_DEVICES;
            groupID  = (groupID  != null)? groupID.toLowerCase()  : NO_GROUPS ;
            super.setKeyValue(RuleList.FLD_accountID    , ((accountID != null)? accountID.toLowerCase() : ""));
            super.setKeyValue(RuleList.FLD_deviceID     , deviceID);
            super.setKeyValue(RuleList.FLD_groupID      , groupID);
            super.setKeyValue(RuleList.FLD_statusCode   , statusCode);
            super.setKeyValue(RuleList.FLD_ruleID       , ((ruleID != null)? ruleID.toLowerCase() : ""));
        }
        /**
         * Ties the key to the shared lazily created factory so exists() and getDBRecord() work on
         * this table.
         */
        public DBFactory<RuleList> getFactory() {
            return RuleList.getFactory();
        }
    }
    
}
