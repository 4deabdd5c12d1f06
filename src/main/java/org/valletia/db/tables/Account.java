/*
 * Defines the account table: its field list, a factory built on first use, getters that give
 * fallbacks for blank values, and static lookups keyed by a lower-cased account ID. The expiry and
 * password checks compare stored epoch-second times with the current clock. Notification templates
 * resolve ${key} variables through getKeyFieldValue, and Device passes on to it any key it does
 * not own. The notify-time checks hand off to a count query in Device. The session user lives only
 * on the in-memory instance and is never a table column.
 */
package org.valletia.db.tables;

import java.util.Locale;

import org.valletia.db.AccountRecord;
import org.valletia.db.BasicPrivateLabel;
import org.valletia.db.BasicPrivateLabelLoader;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBProvider;
import org.valletia.util.DateTime;
import org.valletia.util.StringTools;

/**
*** <code>Account</code> table definition.
*** One record per account: the owner of devices, rules, geozones and corridors.
**/

public class Account
    extends AccountRecord<Account>
{

    // ------------------------------------------------------------------------

    public static final String _TABLE_NAME              = "Account";
    public static String TABLE_NAME() { return DBProvider._translateTableName(_TABLE_NAME); }

    /* field names */
    public static final String FLD_notifyEmail          = "notifyEmail";
    public static final String FLD_smsEnabled           = "smsEnabled";
    public static final String FLD_privateLabelName     = "privateLabelName";
    public static final String FLD_timeZone             = "timeZone";
    public static final String FLD_dateFormat           = "dateFormat";
    public static final String FLD_timeFormat           = "timeFormat";
    public static final String FLD_totalPingCount       = "totalPingCount";
    public static final String FLD_expirationTime       = "expirationTime";       // 0 = never expires
    public static final String FLD_passwdChangeTime     = "passwdChangeTime";
    public static final String FLD_passwdExpireInterval = "passwdExpireInterval"; // seconds, 0 = never
    public static final String FLD_lastLoginTime        = "lastLoginTime";

    /**
     * The account ID comes first and is the primary key (KeyType.PRIMARY below). getKeyFieldValue
     * checks template keys against the factory built from this list, so any field declared here
     * can be used as a variable.
     */
    private static DBField FieldInfo[] = {
        newField_accountID(true),
        newField_isActive(),
        newField_description(),
        newField_displayName(),
        new DBField(FLD_notifyEmail         , String.class  , DBField.TYPE_EMAIL_LIST() , "Notification EMail Address" , "edit=2"),
        new DBField(FLD_smsEnabled          , Boolean.TYPE  , DBField.TYPE_BOOLEAN      , "SMS Enabled"                , "edit=2"),
        new DBField(FLD_privateLabelName    , String.class  , DBField.TYPE_STRING(32)   , "PrivateLabel Name"          , "edit=2"),
        new DBField(FLD_timeZone            , String.class  , DBField.TYPE_STRING(40)   , "Time Zone"                  , "edit=2"),
        new DBField(FLD_dateFormat          , String.class  , DBField.TYPE_STRING(32)   , "Date Format"                , "edit=2"),
        new DBField(FLD_timeFormat          , String.class  , DBField.TYPE_STRING(32)   , "Time Format"                , "edit=2"),
        new DBField(FLD_totalPingCount      , Integer.TYPE  , "UINT16"                  , "Total 'Ping' Count"         , ""),
        new DBField(FLD_expirationTime      , Long.TYPE     , DBField.TYPE_UINT32       , "Expiration Time"            , "format=time"),
        new DBField(FLD_passwdChangeTime    , Long.TYPE     , DBField.TYPE_UINT32       , "Password Change Time"       , "format=time"),
        new DBField(FLD_passwdExpireInterval, Long.TYPE     , DBField.TYPE_UINT32       , "Password Expire Interval"   , ""),
        new DBField(FLD_lastLoginTime       , Long.TYPE     , DBField.TYPE_UINT32       , "Last Login Time"            , "format=time"),
        newField_lastUpdateTime(),
        newField_lastUpdateUser(true),
        newField_creationTime(),
    };

    /* factory constructor */
    private static DBFactory<Account> factory = null;
    public static DBFactory<Account> getFactory()
    {
        // Built on the first call and reused afterwards, so every Account and Account.Key shares
        // one factory instance.
        if (factory == null) {
            factory = DBFactory.createDBFactory(
                TABLE_NAME(),
                FieldInfo,
                DBFactory.KeyType.PRIMARY,
                Account.class,
                Account.Key.class,
                true/*editable*/, true/*viewable*/);
        }
        return factory;
    }

    /* Bean instance */
    public Account()
    {
        super();
    }

    /* database record */
    public Account(Account.Key key)
    {
        super(key);
    }

    // ------------------------------------------------------------------------

    public void setCreationDefaultValues()
    {
        // New records start active before the runtime defaults are applied.
        this.setIsActive(true);
        super.setRuntimeDefaultValues();
    }

    public String toString()
    {
        // Only the account ID, so log lines and string joins show just the key.
        return this.getAccountID();
    }

    // ------------------------------------------------------------------------

    /* private label of the account (by its privateLabelName) */
    public BasicPrivateLabel getPrivateLabel()
    {
        // A missing or blank label name is trimmed to an empty string before the loader is asked
        // for it.
        return BasicPrivateLabelLoader.getPrivateLabel(StringTools.trim(this.getFieldValue(FLD_privateLabelName, "")));
    }

    public boolean isSystemAdmin()
    {
        return AccountRecord.isSystemAdminAccountID(this.getAccountID());
    }

    // ------------------------------------------------------------------------

    public String getNotifyEmail()
    {
        return StringTools.trim(this.getFieldValue(FLD_notifyEmail, ""));
    }
    public void setNotifyEmail(String v)
    {
        this.setFieldValue(FLD_notifyEmail, StringTools.trim(v));
    }

    public boolean getSmsEnabled()
    {
        // A null stored value counts as disabled.
        Boolean v = (Boolean)this.getFieldValue(FLD_smsEnabled);
        return (v != null)? v.booleanValue() : false;
    }

    /* time zone ID (blank = GMT) */
    public String getTimeZone()
    {
        String tz = StringTools.trim(this.getFieldValue(FLD_timeZone, ""));
        // A blank or whitespace-only zone ID falls back to GMT, so callers never receive an empty
        // ID.
        return !tz.equals("")? tz : "GMT";
    }

    public String getDateFormat()
    {
        String f = StringTools.trim(this.getFieldValue(FLD_dateFormat, ""));
        // A blank stored format falls back to the label-wide default. getTimeFormat below follows
        // the same rule.
        return !f.equals("")? f : BasicPrivateLabel.getDefaultDateFormat();
    }

    public String getTimeFormat()
    {
        String f = StringTools.trim(this.getFieldValue(FLD_timeFormat, ""));
        return !f.equals("")? f : BasicPrivateLabel.getDefaultTimeFormat();
    }

    public int getTotalPingCount()
    {
        return this.getFieldValue(FLD_totalPingCount, 0);
    }
    public void setTotalPingCount(int count)
    {
        // Negative counts are stored as 0, e.g. -3 becomes 0.
        this.setFieldValue(FLD_totalPingCount, (count >= 0)? count : 0);
    }

    public long getLastLoginTime()
    {
        return this.getFieldValue(FLD_lastLoginTime, 0L);
    }

    /* true if the account expires within 'withinSec' seconds from now (or has expired) */
    public boolean willExpire(long withinSec)
    {
        long expire = this.getFieldValue(FLD_expirationTime, 0L);
        // An expiration time of 0 or less means the account never expires, whatever the window.
        if (expire <= 0L) {
            return false; // never expires
        }
        long now = DateTime.getCurrentTimeSec();
        // A negative window counts as 0, so willExpire(-60) only asks whether the account has
        // already expired. Example: expire 1000, now 900, withinSec 200 gives 1000 <= 1100, true.
        // With withinSec 50 it gives 1000 <= 950, false.
        return (expire <= (now + ((withinSec > 0L)? withinSec : 0L)));
    }

    public boolean hasPasswordExpired()
    {
        long interval = this.getFieldValue(FLD_passwdExpireInterval, 0L);
        if (interval <= 0L) {
            return false; // passwords do not expire
        }
        long changed = this.getFieldValue(FLD_passwdChangeTime, 0L);
        // The password expires once change time plus interval is reached. For example, changed
        // 5000 with interval 3600 expires at 8600. A change time of 0 makes the deadline equal to
        // the interval itself, which is long past for any current clock.
        return ((changed + interval) <= DateTime.getCurrentTimeSec());
    }

    // ------------------------------------------------------------------------

    /* user of the current session (not stored) */
    private User currentUser = null;
    /**
     * Kept only on this instance and absent from FieldInfo, so it is never saved and is gone when
     * the record is loaded again.
     */
    public void setCurrentUser(User user)
    {
        this.currentUser = user;
    }
    public User getCurrentUser()
    {
        return this.currentUser;
    }

    // ------------------------------------------------------------------------

    /* true if any device of this account was notified at/after timeSec (devices are not limited per user) */
    public boolean hasDeviceLastNotifySince(long timeSec, User user)
        throws DBException
    {
        // The user argument is not passed on, so the answer covers every device of the account.
        return Device.hasDeviceLastNotifySince(this.getAccountID(), timeSec);
    }

    /* true if any device of any account was notified at/after timeSec */
    public static boolean hasAnyDeviceLastNotifySince(long timeSec)
        throws DBException
    {
        // A null account ID drops the account condition from Device's count query, so all accounts
        // are counted.
        return Device.hasDeviceLastNotifySince(null, timeSec);
    }

    // ------------------------------------------------------------------------

    /* value of a ${key} notification template variable, or null if not an account key */
    public String getKeyFieldValue(String key, String arg, BasicPrivateLabel bpl)
    {
        if (StringTools.isBlank(key)) {
            return null;
        }
        // Only the three built-in names are compared case-insensitively. The field lookup below
        // uses the key exactly as given.
        String k = key.toLowerCase(Locale.ROOT);
        if (k.equals("accountid")) {
            return this.getAccountID();
        } else
        if (k.equals("account")) {
            String d = this.getDescription();
            // Falls back to the ID when the description is blank.
            return !StringTools.isBlank(d)? d : this.getAccountID();
        } else
        if (k.equals("datetime")) {
            // Formats the current time, not an event time, and passes this account to
            // EventData.formatDateTime.
            return EventData.formatDateTime(this, DateTime.getCurrentTimeSec());
        } else
        if (Account.getFactory().hasField(key)) {
            // A declared field with a null value yields an empty string, while an undeclared key
            // yields null. This lets callers tell a known empty variable apart from a key the
            // account does not own.
            Object v = this.getFieldValue(key);
            return (v != null)? v.toString() : "";
        }
        return null;
    }

    // ------------------------------------------------------------------------

    public static boolean exists(String accountID)
        throws DBException
    {
        if (StringTools.isBlank(accountID)) {
            return false;
        }
        // Blank IDs are rejected before a key is built, so no lookup runs for them.
        return (new Account.Key(accountID)).exists();
    }

    /* account record, or null if it does not exist */
    public static Account getAccount(String accountID)
        throws DBException
    {
        if (StringTools.isBlank(accountID)) {
            return null;
        }
        Account.Key key = new Account.Key(accountID);
        // Returns null rather than a new record when the account is absent.
        return key.exists()? key.getDBRecord(true) : null;
    }

    // ------------------------------------------------------------------------

    public static class Key
        extends AccountRecord.AccountKey<Account>
    {
        public Key()
        {
            super();
        }
        public Key(String accountID)
        {
            // IDs are lower-cased, so 'Fleet1' and 'fleet1' name the same record. A null ID
            // becomes an empty one.
            super.setKeyValue(FLD_accountID, (accountID != null)? accountID.toLowerCase() : "");
        }
        public DBFactory<Account> getFactory()
        {
            return Account.getFactory();
        }
    }

}
