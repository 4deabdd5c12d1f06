/*
 * Stores, for each account, device and rule, when the rule last fired, together with the rule's
 * action mask and an active flag, as a table record built on the device-record base. Every lookup
 * and write goes through the nested Key, which lowercases the three ids and returns the shared
 * table factory from getFactory. Device overloads key by the device's own ids, while Account
 * overloads use an empty device id for an account-wide trigger. setRuleTriggerTime loads or
 * creates the record, marks it active and saves it. clearRuleTriggerTime only turns the flag off,
 * and getLastRuleTriggerTime reports 0 for a missing record, or for an inactive one while
 * CHECK_IS_ACTIVE is true.
 */
package org.valletia.rule.tables;

import java.util.Locale;

import org.valletia.db.AccountRecord;
import org.valletia.db.DBConfig;
import org.valletia.db.DeviceRecord;
import org.valletia.db.tables.Account;
import org.valletia.db.tables.Device;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBNotFoundException;
import org.valletia.dbtools.DBProvider;
import org.valletia.util.DateTime;
import org.valletia.util.I18N;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.StringTools;

/**
* <p>Stores the last trigger time for a rule/device.
* <p>A RuleTrigger is a trigger companion for Rule, which indicates the last
* time a rule was "fired" (or triggered).
**/

public class RuleTrigger
    extends DeviceRecord<RuleTrigger>
{

    // ------------------------------------------------------------------------

    public static boolean CHECK_IS_ACTIVE    = true;
    /**
     * These are public, mutable switches. While CHECK_IS_ACTIVE is true, both
     * getLastRuleTriggerTime overloads return 0 for an inactive record. While ALLOW_CLEAR_ACTIVE
     * is false, both clearRuleTriggerTime overloads return false without touching the database.
     */
    public static boolean ALLOW_CLEAR_ACTIVE = true;

    // ------------------------------------------------------------------------

    public static final String  _TABLE_NAME           		       = "RuleTrigger";
    /**
     * The Key class fills accountID, deviceID and ruleID, so these three columns together identify
     * one record.
     */
    public static final String  FLD_ruleID                         = "ruleID";
    /**
     * Held in a UINT32 column. setRuleTriggerTime fills it from a caller-given time or from
     * DateTime.getCurrentTimeSec().
     */
    public static final String  FLD_lastTriggerTime                = "lastTriggerTime";
    /**
     * Both setRuleTriggerTime overloads overwrite this with the rule's current mask each time they
     * run.
     */
    public static final String  FLD_actionMask                     = "actionMask";
    // ------------------------------------------------------------------------
    // RuleTrigger table
    private static DBField FieldInfo[] = {
        // RuleTrigger fields
        AccountRecord.newField_accountID(true),
        DeviceRecord.newField_deviceID(true),
        new DBField(FLD_ruleID                , String.class , DBField.TYPE_RULE_ID()   , "Rule ID"              , "key=true"),
        new DBField(FLD_lastTriggerTime       , Long.TYPE    , "UINT32"                 , "Last Trigger Time"  , "format=time"),
        new DBField(FLD_actionMask            , Integer.TYPE , "UINT32"                 , "Action Mask"        , "format=X2"), // bitmask (maybe)
        // standard
        newField_isActive(),
        newField_lastUpdateTime(),
        newField_creationTime(),
    };

    // ------------------------------------------------------------------------

    public static String TABLE_NAME() { return DBProvider._translateTableName(_TABLE_NAME); }

    // ------------------------------------------------------------------------

    private static DBFactory<RuleTrigger> factory = null;
    /**
     * Builds the factory on the first call and hands back that same instance on every later call.
     * Key.getFactory returns it as well, so records and keys share one table definition.
     */
    public static DBFactory<RuleTrigger> getFactory()
    {
        if (factory == null) {
            factory = DBFactory.createDBFactory(
                TABLE_NAME(),
                FieldInfo, 
                DBFactory.KeyType.PRIMARY,
                RuleTrigger.class,
                RuleTrigger.Key.class,
                true/*editable*/, true/*viewable*/);
            // Account and Device are registered as parent tables of this one.
            factory.addParentTable(Account.TABLE_NAME());
            factory.addParentTable(Device.TABLE_NAME());
        }
        return factory;
    }

    // ------------------------------------------------------------------------

    public RuleTrigger() {
        super();
    }

    public RuleTrigger(RuleTrigger.Key key) {
        super(key);
    }

    // ------------------------------------------------------------------------

    public static String getTableDescription(Locale loc) {
        // The English sentence is the default passed to getString, used when the
        // RuleTrigger.description entry is not supplied.
        return I18N.getI18N(RuleTrigger.class, loc)
            .getString("RuleTrigger.description", "This table defines Device Trigger Rules.");
    }

    // ------------------------------------------------------------------------

    /* get ruleID */
    public String getRuleID()
    {
        String v = (String)this.getFieldValue(FLD_ruleID);
        // Never returns null. An unset rule id reads as an empty string, which toString then
        // prints as an empty last part.
        return (v != null)? v : "";
    }

    // ------------------------------------------------------------------------

    /* get/set last trigger timestamp */
    public long getLastTriggerTime()
    {
        Long v = (Long)this.getFieldValue(FLD_lastTriggerTime);
        // An unset time reads as 0, the same value getLastRuleTriggerTime reports when there is no
        // usable trigger.
        return (v != null)? v.longValue() : 0L;
    }
    
    public void setLastTriggerTime(long v)
    {
        // Negative times are clamped, so setLastTriggerTime(-5) stores 0.
        if (v < 0L) { v = 0L; }
        this.setFieldValue(FLD_lastTriggerTime, v);
    }

    // ------------------------------------------------------------------------

    /* get actionMask */
    public int getActionMask()
    {
        Integer v = (Integer)this.getFieldValue(FLD_actionMask);
        // An unset mask reads as 0.
        return (v != null)? v.intValue() : 0;
    }

    /* set actionMask */
    public void setActionMask(int v)
    {
        // Negative masks are clamped to 0, so a rule mask of -1 is stored as 0.
        if (v < 0) { v = 0; }
        this.setFieldValue(FLD_actionMask, v);
    }

    // ------------------------------------------------------------------------

    public String toString() {
        // Formats as account/device/rule, for example "a1/d7/r3". An account-wide trigger has an
        // empty device id and prints as "a1//r3".
        return this.getAccountID() + "/" + this.getDeviceID() + "/" + this.getRuleID();
    }

    // ------------------------------------------------------------------------

    public void setCreationDefaultValues()
    {
        // A new record gets the runtime defaults and is then forced inactive. setRuleTriggerTime
        // switches the flag back on itself before saving, so a record it creates is stored active.
        super.setRuntimeDefaultValues();
        this.setIsActive(false);
    }

    // ------------------------------------------------------------------------

    /* static Key existence check */
    public static boolean exists(String acctId, String devId, String ruleId)
        throws DBException
    {
        // Any null id gives false without a database call. Blank but non-null ids are not rejected
        // here; they reach the Key lowercased.
        if ((acctId != null) && (devId != null) && (ruleId != null)) {
            return (new RuleTrigger.Key(acctId,devId,ruleId)).exists();
        } else {
            return false;
        }
    }

    // ------------------------------------------------------------------------

    /* static Key get record */
    public static RuleTrigger getRuleTrigger(String accountID, String deviceID, String ruleID)
        throws DBException
    {

        /* invalid account? */
        if (StringTools.isBlank(accountID)) {
            // The checks run account, device, then rule, so the message names the first blank id
            // found.
            throw new DBException("AccountID is blank/null");
        }

        /* invalid device? */
        if (StringTools.isBlank(deviceID)) {
            throw new DBException("deviceID is blank/null");
        }

        /* invalid rule-id */
        if (StringTools.isBlank(ruleID)) {
            throw new DBException("RuleID is blank/null");
        }

        /* get by ids */
        RuleTrigger.Key tKey = new RuleTrigger.Key(accountID, deviceID, ruleID);
        // When no row matches, this returns null rather than throwing, so callers must test the
        // result.
        if (tKey.exists()) {
            return tKey.getDBRecord(true);
        } else {
            return null;
        }

    }

    /* static RuleTrigger for device/rule-id */
    public static RuleTrigger getRuleTrigger(Device device, String ruleID)
        throws DBException
    {

        /* invalid device */
        if (device == null) {
            // A missing device throws DBNotFoundException, while a blank rule id throws a plain
            // DBException. A device whose own id is blank is rejected by the String-id overload
            // this delegates to.
            throw new DBNotFoundException("Device not specified.");
        }
        String  accountID = device.getAccountID();
        String  deviceID  = device.getDeviceID();

        /* invalid rule-id */
        if (StringTools.isBlank(ruleID)) {
            throw new DBException("RuleID is blank/null");
        }

        /* get by String ids */
        return RuleTrigger.getRuleTrigger(accountID, deviceID, ruleID);

    }

    /* static/last trigger time for RuleTrigger for device/rule-id */
    public static long getLastRuleTriggerTime(Device device, String ruleID)
        throws DBException
    {

        // A missing record and an inactive one both give 0. For example, after
        // clearRuleTriggerTime turns off a record still holding lastTriggerTime 5000, this returns
        // 0 while CHECK_IS_ACTIVE is true, and 5000 once the flag is set false.
        RuleTrigger rt = RuleTrigger.getRuleTrigger(device, ruleID);
        if (rt != null) {
            if (CHECK_IS_ACTIVE && !rt.isActive()) {
                // ignore trigger time if not active
                return 0L;
            } else {
                // post the last trigger time
                return rt.getLastTriggerTime();
            }
        } else {
            return 0L;
        }

    }

    // ------------------------------------------------------------------------

    /* static RuleTrigger for account/rule-id */
    public static RuleTrigger getRuleTrigger(Account account, String ruleID)
        throws DBException
    {

        /* invalid account */
        if (account == null) {
            throw new DBNotFoundException("Account not specified.");
        }
        String accountID = account.getAccountID();
        String deviceID  = ""; // Special case, Account-wide trigger specific to ruleID

        /* invalid rule-id */
        if (StringTools.isBlank(ruleID)) {
            throw new DBException("RuleID is blank/null");
        }

        /* get by key (the String-id overload refuses the blank deviceID) */
        RuleTrigger.Key tKey = new RuleTrigger.Key(accountID, deviceID, ruleID);
        // Null here means no account-wide trigger has been stored yet for this rule.
        return tKey.exists()? tKey.getDBRecord(true) : null;

    }

    /* static/last trigger time for RuleTrigger for account/rule-id */
    public static long getLastRuleTriggerTime(Account account, String ruleID)
        throws DBException
    {

        // Applies the same reporting rules as the device overload, but to the account-wide record
        // whose device id is empty.
        RuleTrigger rt = RuleTrigger.getRuleTrigger(account, ruleID);
        if (rt != null) {
            if (CHECK_IS_ACTIVE && !rt.isActive()) {
                // ignore trigger time if not active
                return 0L;
            } else {
                // post the last trigger time
                return rt.getLastTriggerTime();
            }
        } else {
            return 0L;
        }

    }

    // ------------------------------------------------------------------------

    /* static set RuleTrigger for device/rule-id */
    public static RuleTrigger setRuleTriggerTime(Device device, Rule rule, long triggerTime)
    {

        /* invalid rule */
        if (rule == null) {
            // Here validation failures are logged and return null instead of throwing, unlike the
            // getRuleTrigger lookups, which throw DBException.
            Print.logError("Rule not specified.");
            return null;
        }
        String ruleID = rule.getRuleID();

        /* invalid device */
        if (device == null) {
            Print.logError("Device not specified.");
            return null;
        }
        String accountID = device.getAccountID();
        String deviceID  = device.getDeviceID();

        /* invalid rule-id */
        if (StringTools.isBlank(ruleID)) {
            Print.logError("RuleID is blank.");
            return null;
        }

        /* already exists? */
        RuleTrigger rt = null;
        try {
            // The key lowercases the ids, so a device id such as "Truck1" reads and writes the row
            // keyed "truck1".
            RuleTrigger.Key tKey = new RuleTrigger.Key(accountID, deviceID, ruleID);
            if (tKey.exists()) {
                // An existing record is loaded and then changed field by field below.
                rt = tKey.getDBRecord(true);
            } else {
                // A new record needs its account and device ids set before the defaults are
                // applied. setCreationDefaultValues leaves it inactive, and the update below then
                // activates it.
                rt = tKey.getDBRecord();
                rt.setDevice(device);
                rt.setCreationDefaultValues();
            }
        } catch (DBException dbe) {
            // A lookup failure returns before any field is changed or saved.
            Print.logError("Error reading RuleTrigger: " + dbe);
            return null;
        }

        /* update */
        rt.setIsActive(true);
        // Taking the mask from the rule on every trigger means a changed rule mask replaces the
        // stored one the next time the rule fires.
        rt.setActionMask(rule.getActionMask());
        // A triggerTime of 0 or less means now. Passing 0 stores DateTime.getCurrentTimeSec(),
        // while 1200 is stored as given.
        if (triggerTime > 0L) {
            rt.setLastTriggerTime(triggerTime);
        } else {
            rt.setLastTriggerTime(DateTime.getCurrentTimeSec());
        }  

        /* save */
        try {
            // A failed save is logged and returns null, so a non-null result means the time was stored.
            rt.save();
        } catch (DBException dbe) {
            Print.logError("Error saving RuleTrigger: " + dbe);
            return null;
        }

        /* return */
        return rt;

    }

    /* static set RuleTrigger for account/rule-id */
    public static RuleTrigger setRuleTriggerTime(Account account, Rule rule, long triggerTime)
    {

        /* invalid rule */
        if (rule == null) {
            Print.logError("Rule not specified.");
            return null;
        }
        String ruleID = rule.getRuleID();

        /* invalid account */
        if (account == null) {
            Print.logError("Account not specified.");
            return null;
        }
        String accountID = account.getAccountID();
        String deviceID  = ""; // Special case, Account-wide trigger specific to ruleID

        /* invalid rule-id */
        if (StringTools.isBlank(ruleID)) {
            Print.logError("RuleID is blank.");
            return null;
        }

        /* already exists? */
        RuleTrigger rt = null;
        try {
            RuleTrigger.Key tKey = new RuleTrigger.Key(accountID, deviceID, ruleID);
            if (tKey.exists()) {
                rt = tKey.getDBRecord(true);
            } else {
                // A new account-wide record gets its account from setAccount and keeps the empty
                // device id that the key supplied.
                rt = tKey.getDBRecord();
                rt.setAccount(account);
                rt.setCreationDefaultValues();
            }
        } catch (DBException dbe) {
            Print.logError("Error reading RuleTrigger: " + dbe);
            return null;
        }

        /* update */
        rt.setIsActive(true);
        // The update steps match the device overload: the record is activated, the rule's mask is
        // copied, and a time of 0 or less becomes the current time.
        rt.setActionMask(rule.getActionMask());
        if (triggerTime > 0L) {
            rt.setLastTriggerTime(triggerTime);
        } else {
            rt.setLastTriggerTime(DateTime.getCurrentTimeSec());
        }  

        /* save */
        try {
            // As in the device variant, a save failure is logged and returns null.
            rt.save();
        } catch (DBException dbe) {
            Print.logError("Error saving RuleTrigger: " + dbe);
            return null;
        }

        /* return */
        return rt;

    }

    // ------------------------------------------------------------------------

    /* clear RuleTrigger for device/rule-id */
    public static boolean clearRuleTriggerTime(Device device, Rule rule)
    {
        // This switch is checked before any argument, so while clearing is disabled even a null
        // rule or device returns false without logging.
        if (!ALLOW_CLEAR_ACTIVE) {
            return false;
        }

        /* invalid rule */
        if (rule == null) {
            Print.logError("Rule not specified.");
            return false;
        }
        String ruleID = rule.getRuleID();

        /* invalid device */
        if (device == null) {
            Print.logError("Device not specified.");
            return false;
        }
        String accountID = device.getAccountID();
        String deviceID  = device.getDeviceID();

        /* invalid rule-id */
        if (StringTools.isBlank(ruleID)) {
            Print.logError("RuleID is blank.");
            return false;
        }

        /* already exists? */
        RuleTrigger.Key tKey = null;
        try {
            tKey = new RuleTrigger.Key(accountID, deviceID, ruleID);
            // Returns false when there is nothing to clear. That is the same value a logged
            // failure returns, so false alone does not mean an error occurred.
            if (!tKey.exists()) {
                return false;
            }
        } catch (DBException dbe) {
            Print.logError("Error checking RuleTrigger existance: " + dbe);
            return false;
        }

        /* save */
        try {
            // The record is read again after the existence check, so a row removed in between
            // surfaces as a DBException and is logged.
            RuleTrigger rt = tKey.getDBRecord(true);
            rt.setIsActive(false);
            // Only the isActive column is written; lastTriggerTime and actionMask keep their
            // stored values. A later setRuleTriggerTime turns the record active again and sets a
            // new time.
            rt.update(new String[] { RuleTrigger.FLD_isActive });
            return true;
        } catch (DBException dbe) {
            Print.logError("Error saving cleared RuleTrigger" + dbe);
            return false;
        }

    }

    /* clear RuleTrigger for account/rule-id */
    public static boolean clearRuleTriggerTime(Account account, Rule rule)
    {
        if (!ALLOW_CLEAR_ACTIVE) {
            return false;
        }

        /* invalid rule */
        if (rule == null) {
            Print.logError("Rule not specified.");
            return false;
        }
        String ruleID = rule.getRuleID();

        /* invalid account */
        if (account == null) {
            Print.logError("Account not specified.");
            return false;
        }
        String accountID = account.getAccountID();
        String deviceID  = ""; // Special case, Account-wide trigger specific to ruleID

        /* invalid rule-id */
        if (StringTools.isBlank(ruleID)) {
            Print.logError("RuleID is blank.");
            return false;
        }

        /* already exists? */
        RuleTrigger.Key tKey = null;
        try {
            tKey = new RuleTrigger.Key(accountID, deviceID, ruleID);
            // Clearing an account-wide trigger leaves every per-device record for the same rule
            // untouched, because those rows have a non-empty device id.
            if (!tKey.exists()) {
                return false;
            }
        } catch (DBException dbe) {
            Print.logError("Error checking RuleTrigger existance: " + dbe);
            return false;
        }

        /* save */
        try {
            RuleTrigger rt = tKey.getDBRecord(true);
            rt.setIsActive(false);
            // As in the device overload, only isActive is written.
            rt.update(new String[] { RuleTrigger.FLD_isActive });
            return true;
        } catch (DBException dbe) {
            Print.logError("Error saving cleared RuleTrigger" + dbe);
            return false;
        }
        
    }

    // ------------------------------------------------------------------------

    /* Key class */
    public static class Key
        extends DeviceRecord.DeviceKey<RuleTrigger>
    {
        public Key() {
            super();
        }
        /**
         * Ids are lowercased and nulls become empty strings, so "Truck1" and "truck1" address the
         * same record. This is also how the account-wide trigger gets deviceID "".
         */
        public Key(String acctId, String devId, String ruleId) {
            super();
            super.setKeyValue(FLD_accountID, (acctId != null)? acctId.toLowerCase() : "");
            super.setKeyValue(FLD_deviceID , (devId  != null)? devId.toLowerCase()  : "");
            super.setKeyValue(FLD_ruleID   , (ruleId != null)? ruleId.toLowerCase() : "");
        }
        /**
         * Ties each key to the shared table factory from RuleTrigger.getFactory.
         */
        public DBFactory<RuleTrigger> getFactory() {
            return RuleTrigger.getFactory();
        }
    }

    // ------------------------------------------------------------------------

    private static final String ARG_ACCOUNT[]   = new String[] { "account", "acct" };
    /**
     * Each array lists the accepted spellings of one option, so -device and -dev are read as the
     * same value.
     */
    private static final String ARG_DEVICE[]    = new String[] { "device", "dev" };
    private static final String ARG_LIST[]      = new String[] { "list" };

    /**
     * Logs the option summary and then ends the process with exit status 1, so no caller code runs
     * after it.
     */
    private static void usage()
    {
        Print.logInfo("Usage:");
        Print.logInfo("  java ... " + RuleTrigger.class.getName() + " {options}");
        Print.logInfo("Common Options:");
        Print.logInfo("  -account=<id>      Account ID to list");
        Print.logInfo("  -device=<id>       Device ID to list");
        Print.logInfo("  -list              List rule triggers");
        System.exit(1);
    }

    public static void main(String argv[])
    {
        // Runs first so that the database setup is in place before the account and device lookups
        // below.
        DBConfig.cmdLineInit(argv,true);  // main
        // Missing options default to empty strings, which the blank checks below turn into a usage
        // exit.
        String  acctid  = RTConfig.getString(ARG_ACCOUNT, "");
        String  devid   = RTConfig.getString(ARG_DEVICE , "");

        /* account-id specified? */
        if (StringTools.isBlank(acctid)) {
            Print.logError("Account-ID not specified.");
            usage();
        }

        /* device-id specified? */
        if (StringTools.isBlank(devid)) {
            Print.logError("Device-ID not specified.");
            usage();
        }

        /* check account-id */
        Account account = null;
        try {
            // An unknown account ends in usage with status 1, while a DBException ends the process
            // with status 99.
            account = Account.getAccount(acctid);
            if (account == null) {
                Print.logError("Account-ID does not exist: " + acctid);
                usage();
            }
        } catch (DBException dbe) {
            Print.logException("Error loading Account: " + acctid, dbe);
            System.exit(99);
        }

        /* check device-id */
        Device device = null;
        try {
            // The device is looked up within the account just loaded. A null result ends in usage
            // with status 1, and a DBException ends with status 99, as in the account check.
            device = Device.getDevice(account, devid, false);
            if (device == null) {
                Print.logError("Device-ID does not exist: " + devid);
                usage();
            }
        } catch (DBException dbe) {
            Print.logError("Error getting Device: " + acctid + "/" + devid);
            dbe.printException();
            System.exit(99);
        }

        /* action */
        int action = 0;
        if (RTConfig.hasProperty(ARG_LIST)) {
            action++;
            Print.logInfo("'-list' not yet supported");
            System.exit(0);
        }

        /* no action specified */
        if (action == 0) {
            // Reached only when no action option was given. It warns and then exits through usage
            // with status 1.
            Print.logWarn("Missing options ...");
            usage();
        }

    }

}
