/*
 * Maps one database table of queued notification messages, each tied to an account, device, rule
 * ID, timestamp and status code, with a generated message ID as an alternate key. Rows are keyed
 * through the nested Key class, whose full constructor also creates a fresh message ID. Accessors
 * turn null field values into "" or 0, and setRule/getRule keep a cached Rule in step with the
 * stored rule ID. Static helpers read the table in three ways: streaming one device's rows in a
 * time range to a handler, returning an array filtered by account, device and priority under a
 * table lock, and deleting one row by message ID.
 */
package org.valletia.rule.tables;

import java.util.Locale;
import java.util.Random;

import org.valletia.db.AccountRecord;
import org.valletia.db.BasicPrivateLabel;
import org.valletia.db.DBConfig;
import org.valletia.db.DeviceRecord;
import org.valletia.db.StatusCodes;
import org.valletia.db.tables.Account;
import org.valletia.db.tables.Device;
import org.valletia.db.tables.StatusCode;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBProvider;
import org.valletia.dbtools.DBRecord;
import org.valletia.dbtools.DBRecordHandler;
import org.valletia.dbtools.DBSelect;
import org.valletia.dbtools.DBWhere;
import org.valletia.rule.EventRuleAction;
import org.valletia.rule.NotificationMessage;
import org.valletia.util.DateTime;
import org.valletia.util.I18N;
import org.valletia.util.Print;
import org.valletia.util.StringTools;

/**
*** NotifyQueue table.  Queued notification messages for a specific device.
**/

public class NotifyQueue
    extends DeviceRecord<NotifyQueue>
    implements NotificationMessage
{

    // ------------------------------------------------------------------------

    private static Random random = new Random();
    
    /**
     * Builds a message ID by appending the hex form of the timestamp and then the hex form of a
     * random 32-bit value, so two calls with the same timestamp almost always give different IDs.
     */
    private static String CreateMessageID(long ts) 
    {
        // Masking with 0xFFFFFFFFL makes the random int non-negative before it is widened, so -1
        // becomes 0xFFFFFFFF (4294967295) instead of a negative long.
        long r = ((long)random.nextInt()) & 0xFFFFFFFFL;
        StringBuffer sb = new StringBuffer();
        sb.append(StringTools.toHexString(ts,32));
        sb.append(StringTools.toHexString(r,32));
        return sb.toString();
    }

    // ------------------------------------------------------------------------

    /* table name */
    public static final String _TABLE_NAME   = "NotifyQueue";
    /**
     * The name is passed through the provider's translation, so queries and lock calls below use
     * TABLE_NAME() rather than the raw constant.
     */
    public static String TABLE_NAME() { return DBProvider._translateTableName(_TABLE_NAME); }

    /* field names */
    public static final String FLD_timestamp             = "timestamp";
    public static final String FLD_statusCode            = "statusCode";
    public static final String FLD_messageID             = "messageID";
    public static final String FLD_ruleID                = "ruleID";
    public static final String FLD_priority              = "priority";
    public static final String FLD_sender                = "sender";
    public static final String FLD_recipients            = "recipients";
    public static final String FLD_subject               = "subject";
    public static final String FLD_message               = "message";
    /**
     * The five "key=true" fields form the primary key, in this order: account, device, rule,
     * timestamp, status code; messageID is the alternate key used by deleteMessageID and
     * Key(String).
     */
    private static DBField FieldInfo[] = {

        // Key fields  
        AccountRecord.newField_accountID(true),
        DeviceRecord.newField_deviceID(true),
        new DBField(FLD_ruleID     , String.class  , DBField.TYPE_RULE_ID()    , "Rule ID"          , "key=true"),
        new DBField(FLD_timestamp  , Long.TYPE     , DBField.TYPE_UINT32       , "Timestamp"        , "key=true"),
        new DBField(FLD_statusCode , Integer.TYPE  , DBField.TYPE_UINT32       , "Status_Code"      , "key=true format=X2 editor=statusCode"),

        // alt fields
        new DBField(FLD_messageID  , String.class  , DBField.TYPE_STRING(24)    , "Message_ID"       , "altkey=true"),
        
        // other fields
        new DBField(FLD_priority   , Integer.TYPE  , DBField.TYPE_UINT32       , "Priority"         , "edit=2"),
        new DBField(FLD_sender     , String.class  , DBField.TYPE_STRING(64)   , "Sender"           , "edit=2"),
        new DBField(FLD_recipients , String.class  , DBField.TYPE_STRING(256)  , "Recipients"       , "edit=2"),
        new DBField(FLD_subject    , String.class  , DBField.TYPE_TEXT         , "Subject"          , "edit=2 utf8=true"),
        new DBField(FLD_message    , String.class  , DBField.TYPE_TEXT         , "Message"          , "edit=2 utf8=true"),

        // standard record fields
        newField_lastUpdateTime(),
        newField_creationTime(),

    };

    /* factory constructor */
    private static DBFactory<NotifyQueue> factory = null;
    public static DBFactory<NotifyQueue> getFactory()
    {
        // The factory is created on the first call and the same instance is returned afterwards;
        // Account and Device are registered as its parent tables.
        if (factory == null) {
            factory = DBFactory.createDBFactory(
                TABLE_NAME(), 
                FieldInfo, 
                DBFactory.KeyType.PRIMARY,
                NotifyQueue.class, 
                NotifyQueue.Key.class,
                false/*editable*/, false/*replicated*/);
            factory.addParentTable(Account.TABLE_NAME());
            factory.addParentTable(Device.TABLE_NAME());
        }
        return factory;
    }

    /* Bean instance */
    public NotifyQueue()
    {
        super();
    }

    /* database record */
    public NotifyQueue(NotifyQueue.Key key)
    {
        super(key);
    }

    // ------------------------------------------------------------------------

    public static String getTableDescription(Locale loc)
    {
        I18N i18n = I18N.getI18N(NotifyQueue.class, loc);
        return i18n.getString("NotifyQueue.description", 
           "This table contains Device specific queued notification messages. " +
           "Rule-based notification messages may be placed in this table as " +
           "an alternative to sending an email.  The 'Notification' servlet " +
           "provides access to the messages within this table."
           );
    }

    // ------------------------------------------------------------------------

    public String getRuleID()
    {
        String v = (String)this.getFieldValue(FLD_ruleID);
        return (v != null)? v : "";
    }

    public void setRuleID(String v)
    {
        // Null is stored as "", so the blank check in setRule and getRule treats a missing rule ID
        // the same as an empty one.
        String nv = (v != null)? v : "";
        this.setFieldValue(FLD_ruleID, nv);
    }

    // ------------------------------------------------------------------------

    // "Rule"

    private Rule rule = null;

    /**
     * With a non-null rule there are three cases: if no rule ID is stored yet, the rule is cached
     * and its ID copied in; if the IDs match, it is only cached; otherwise nothing changes and an
     * error is logged. For example, stored "speed" with a rule "geo" is refused. Null clears the
     * cache but leaves the rule ID field as it was.
     */
    public void setRule(Rule rule)
    {
        if (rule != null) {
            if (StringTools.isBlank(this.getRuleID())) {
                this.rule = rule;
                this.setRuleID(rule.getRuleID());
            } else
            if (rule.getRuleID().equals(this.getRuleID())) {
                this.rule = rule;
            } else {
                Print.logError("Refusing to set 'Rule' with incompatible RuleID (expected:" + this.getRuleID() + " ==> found:" + rule.getRuleID() + ")");
            }
        } else {
            this.rule = null;
        }
    }

    /**
     * Returns the rule cached by setRule if there is one; otherwise it loads the rule by account
     * ID and rule ID on each call without caching it, and returns null when the rule ID is blank.
     */
    public Rule getRule()
        throws DBException
    {
        if (this.rule != null) {
            // return previously set rule
            return this.rule;
        } else
        if (!StringTools.isBlank(this.getRuleID())) {
            return Rule.getRule(this.getAccountID(), this.getRuleID());
        }
        return null;
    }

    // ------------------------------------------------------------------------

    public long getTimestamp()
    {
        Long v = (Long)this.getFieldValue(FLD_timestamp);
        // An unset timestamp reads as 0.
        return (v != null)? v.longValue() : 0L;
    }

    public void setTimestamp(long v)
    {
        this.setFieldValue(FLD_timestamp, v);
    }
    
    /**
     * Uses the account's date and time formats, or the default formats when there is no account,
     * and always formats the time in GMT with the zone appended through the trailing "z" pattern.
     */
    public String getTimestampString()
    {
        Account   acct = this.getAccount();
        String    dateFmt  = (acct != null)? acct.getDateFormat() : BasicPrivateLabel.getDefaultDateFormat();
        String    timeFmt  = (acct != null)? acct.getTimeFormat() : BasicPrivateLabel.getDefaultTimeFormat();
        DateTime  dateTime = new DateTime(this.getTimestamp());
        return dateTime.gmtFormat(dateFmt + " " + timeFmt + " z");
    }

    // ------------------------------------------------------------------------

    public int getStatusCode()
    {
        Integer v = (Integer)this.getFieldValue(FLD_statusCode);
        return (v != null)? v.intValue() : 0;
    }

    public void setStatusCode(int v)
    {
        this.setFieldValue(FLD_statusCode, v);
    }

    // NotificationMessage
    public String getStatusCodeDescription(BasicPrivateLabel privLabel)
    {
        Device device = this.getDevice();
        int code = this.getStatusCode();
        // The description is looked up against this row's device and status code; a blank result
        // is still returned, and only an error is logged.
        String desc = StatusCode.getDescription(device, code, privLabel, null);
        if (StringTools.isBlank(desc)) {
            Print.logError("StatusCode description is empty! : 0x" + StringTools.toHexString(code,16));
        }
        return desc;
    }

    // ------------------------------------------------------------------------

    public String getMessageID()
    {
        String v = (String)this.getFieldValue(FLD_messageID);
        return (v != null)? v : "";
    }

    public void setMessageID(String v)
    {
        String nv = (v != null)? v : "";
        this.setFieldValue(FLD_messageID, nv);
    }

    /**
     * Each call makes a new random ID, so calling it twice with the same timestamp replaces the
     * first ID with a different one.
     */
    public void setMessageID(long ts)
    {
        this.setMessageID(CreateMessageID(ts));
    }

    // ------------------------------------------------------------------------

    public int getPriority()
    {
        Integer v = (Integer)this.getFieldValue(FLD_priority);
        return (v != null)? v.intValue() : 0;
    }

    public void setPriority(int v)
    {
        this.setFieldValue(FLD_priority, v);
    }

    // ------------------------------------------------------------------------

    public String getSender()
    {
        String v = (String)this.getFieldValue(FLD_sender);
        return (v != null)? v : "";
    }

    public void setSender(String v)
    {
        String nv = (v != null)? v : "";
        this.setFieldValue(FLD_sender, nv);
    }

    // ------------------------------------------------------------------------

    public String getRecipients()
    {
        String v = (String)this.getFieldValue(FLD_recipients);
        return (v != null)? v : "";
    }

    public void setRecipients(String v)
    {
        String nv = (v != null)? v : "";
        this.setFieldValue(FLD_recipients, nv);
    }

    // ------------------------------------------------------------------------

    public String getSubject()
    {
        String v = (String)this.getFieldValue(FLD_subject);
        return (v != null)? v : "";
    }

    public void setSubject(String v)
    {
        String nv = (v != null)? v : "";
        this.setFieldValue(FLD_subject, nv);
    }

    // ------------------------------------------------------------------------

    public String getMessage()
    {
        String v = (String)this.getFieldValue(FLD_message);
        return (v != null)? v : "";
    }

    public void setMessage(String v)
    {
        String nv = (v != null)? v : "";
        this.setFieldValue(FLD_message, nv);
    }
    
    // NotificationMessage
    public String getBody()
    {
        return this.getMessage();
    }

    // ------------------------------------------------------------------------

    public String toString()
    {
        // Gives account/device/timestamp only, so rows that differ only in rule ID or status code
        // print alike.
        return this.getAccountID() + "/" + this.getDeviceID() + "/" + this.getTimestamp();
    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    /**
    *** Passes the Device NotifyQueue records within the date/time range specified to the handler
    *** @param accountID The account ID
    *** @param deviceID  The device ID
    *** @param fromDate  The begin date/time (ignored if <0)
    *** @param toDate    The end date/time (ignored if <0 or less than fromDate)
    *** @param handler   The record handler
    **/
    public static void getRecordCallback(
        String accountID, String deviceID, 
        long fromDate, 
        long toDate, 
        DBRecordHandler<NotifyQueue> handler)
        throws DBException
    {

        /* no account? */
        if (StringTools.isBlank(accountID)) {
            // A blank account, a blank device or a null handler ends the call silently, without
            // querying and without calling the handler.
            return;
        }

        /* no device? */
        if (StringTools.isBlank(deviceID)) {
            return;
        }

        /* no handler? */
        if (handler == null) {
            return;
        }

        /* create select */
        // SELECT * FROM NotifyQueue WHERE (accountID='acct') AND (deviceID='device')

        /* where clause */
        DBWhere dwh = new DBWhere(getFactory());
        // Account and device are always constrained here; the optional time bounds below are
        // joined on with AND_.
        dwh.append(dwh.AND(
            dwh.EQ(NotifyQueue.FLD_accountID,accountID),
            dwh.EQ(NotifyQueue.FLD_deviceID ,deviceID)
            ));

        /* dates specified? */
        if (fromDate >= 0L) {
            // A negative fromDate means no lower bound.
            dwh.append(dwh.AND_(dwh.GE(NotifyQueue.FLD_timestamp,fromDate)));
        }
        // The upper bound is added only when toDate is non-negative and not below fromDate. With
        // from=1000 and to=500 only the lower bound applies; with from=-1 and to=500 only the
        // upper bound applies, since 500 >= -1.
        if ((toDate >= 0L) && (toDate >= fromDate)) {
            dwh.append(dwh.AND_(dwh.LE(NotifyQueue.FLD_timestamp,toDate)));
        }

        /* select */
        DBSelect<NotifyQueue> dsel = new DBSelect<NotifyQueue>(NotifyQueue.getFactory());
        // Rows are handed to the handler in ascending timestamp order.
        dsel.setWhere(dwh.WHERE(dwh.toString())); // WHERE clause
        dsel.setOrderByFields(new String[] { NotifyQueue.FLD_timestamp });
        dsel.setOrderAscending(true);

        /* get records and pass them to the handler */
        DBRecord.select(dsel, handler);

    }
    
    // ------------------------------------------------------------------------
    
    public static NotificationMessage[] getNotificationMessages(
        String accountID, String deviceID, 
        int priority, 
        int limit)
    {

        /* where clause */
        DBWhere dwh = new DBWhere(NotifyQueue.getFactory());
        // A null, empty or "*" account selects every account, and deviceID is then ignored
        // completely.
        if (accountID == null || accountID.equals("") || accountID.equals("*")) { // <-- all accounts
            if (priority > 0) { // <-- <= 0 for all priorities
                // This clause is appended without AND_ because it is the first and only condition
                // in the all-accounts branch.
                dwh.append(dwh.EQ(NotifyQueue.FLD_priority,priority));
            }
        } else {
            dwh.append(dwh.EQ(NotifyQueue.FLD_accountID,accountID));
            if (deviceID == null || deviceID.equals("") || deviceID.equals("*")) { // <-- all devices
                // -- omitted --
            } else {
                // AND_ is used here because the account condition is already in the clause.
                dwh.append(dwh.AND_(dwh.EQ(NotifyQueue.FLD_deviceID,deviceID)));
            }
            // A priority of 0 or less adds no filter; a positive priority must match exactly.
            if (priority > 0) { // <-- <= 0 for all priorities
                dwh.append(dwh.AND_(dwh.EQ(NotifyQueue.FLD_priority,priority)));
            }
        }
        String where = dwh.toString();
        // The clause is empty only for all accounts combined with priority <= 0, so every row in
        // the table is read, subject only to the limit.
        if (where.equals("")) {
            Print.logInfo("NotifyQueue WHERE: <retrieving all messages>");
        } else {
            Print.logInfo("NotifyQueue WHERE: " + dwh.toString());
        }
        
        NotificationMessage msgs[] = null;
        try {
            // The table is locked for the select, and the finally block always releases the lock,
            // even when the select throws.
            DBProvider.lockTables(new String[] { NotifyQueue.TABLE_NAME() }, null);
            msgs = DBRecord.select(
                NotifyQueue.getFactory(), 
                where, // WHERE
                null, // order by
                new String[] { NotifyQueue.FLD_messageID }, 
                true, 
                limit, 
                -1L, 
                null);
        } catch (DBException dbe) {
            // On a database error the method logs it and returns null rather than an empty array,
            // so callers must check for null.
            msgs = null;
            Print.logException("Retrieving NotifyQueue records", dbe);
        } finally {
            // Errors while unlocking are swallowed, so they never replace the result or the
            // earlier exception.
            try { DBProvider.unlockTables(); } catch (DBException dbe) {/*ignore*/}
        }
        
        return msgs;

    }

    public static boolean deleteMessageID(String messageID)
    {
        try {
            // The ID is trimmed and upper-cased by Key(String), so a lookup by message ID ignores
            // case.
            Key key = new Key(messageID);
            // Existence is checked before deleting, so a missing ID returns false with an error
            // logged instead of attempting the delete.
            if (key.altIndexExists(DBField.DEFAULT_ALT_INDEX)) {
                // Only a delete that completes returns true; a DBException from either the check
                // or the delete is logged and gives false.
                key.altIndexDelete(DBField.DEFAULT_ALT_INDEX);
                return true;
            } else {
                Print.logError("MessageID does not exist: " + messageID);
                return false;
            }
        } catch (DBException dbe) {
            Print.logException("Unable to delete MessageID: " + messageID, dbe);
            return false;
        }
    }

    // ------------------------------------------------------------------------

    public static class Key
        extends DeviceRecord.DeviceKey<NotifyQueue>
    {
        public Key() {
            super();
        }
        /**
         * Account, device and rule ID are lower-cased and nulls become "", so keys built from
         * "ABC" and "abc" match; each construction also generates a new random message ID from the
         * given time.
         */
        public Key(String acct, String dev, String ruleID, long time, int statusCode) {
            super.setKeyValue(NotifyQueue.FLD_accountID  , (acct != null)? acct.toLowerCase() : "");
            super.setKeyValue(NotifyQueue.FLD_deviceID   , (dev != null)? dev.toLowerCase() : "");
            super.setKeyValue(NotifyQueue.FLD_ruleID     , (ruleID != null)? ruleID.toLowerCase() : "");
            super.setKeyValue(NotifyQueue.FLD_timestamp  , time);
            super.setKeyValue(NotifyQueue.FLD_statusCode , statusCode);
            super.setKeyValue(NotifyQueue.FLD_messageID  , CreateMessageID(time));
        }
        public Key(String val) {
            // A null or blank value logs a stack trace and leaves the message ID unset, so the key
            // is unusable for alternate-key lookups.
            String v = (val != null)? val.toUpperCase().trim() : "";
            if (!v.equals("")) {
                // alternate key lookup by message ID
                super.setFieldValue(NotifyQueue.FLD_messageID, v);
            } else {
                Print.logStackTrace("Invalid Alternate Key MessageID specified!");
            }
        }
        /**
         * Returns the same shared factory as NotifyQueue.getFactory(), so keys and records share
         * one table definition.
         */
        public DBFactory<NotifyQueue> getFactory() {
            return NotifyQueue.getFactory();
        }
    }

    // ------------------------------------------------------------------------

    public void setCreationDefaultValues() {
        // -- leave alone for now
    }

    // ------------------------------------------------------------------------
    
    public static void main(String args[])
    {

        /* DBConfig */
        DBConfig.cmdLineInit(args,true);  // main

        /* test notification */
        EventRuleAction._debugSendNotification("opendmtp","mobile", StatusCodes.STATUS_LOCATION);

    }

}
