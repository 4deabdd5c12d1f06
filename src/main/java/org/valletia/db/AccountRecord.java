package org.valletia.db;

import org.valletia.db.tables.Account;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBRecord;
import org.valletia.dbtools.DBRecordKey;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.StringTools;

/**
*** Base of the records that belong to an Account (key field 'accountID').
**/

public abstract class AccountRecord<RT>
    extends DBRecord<RT>
{

    // ------------------------------------------------------------------------

    public static final String FLD_accountID            = "accountID";

    /* setting naming the SystemAdmin account */
    public static final String PROP_sysAdminAccountID   = "sysAdmin.account";
    public static final String DEFAULT_SYSADMIN_ID      = "sysadmin";

    /**
    *** Returns the 'accountID' field
    *** @param key  True if it is part of the primary key
    **/
    public static DBField newField_accountID(boolean key)
    {
        return new DBField(FLD_accountID, String.class, DBField.TYPE_STRING(32), "Account ID", (key? "key=true" : ""));
    }

    /**
    *** Returns the ID of the SystemAdmin account (setting "sysAdmin.account", default "sysadmin")
    **/
    public static String getSystemAdminAccountID()
    {
        return RTConfig.getString(PROP_sysAdminAccountID, DEFAULT_SYSADMIN_ID);
    }

    /**
    *** Returns true if the ID is the SystemAdmin account's
    **/
    public static boolean isSystemAdminAccountID(String accountID)
    {
        String sysID = AccountRecord.getSystemAdminAccountID();
        return !StringTools.isBlank(accountID) && !StringTools.isBlank(sysID) && accountID.equals(sysID);
    }

    // ------------------------------------------------------------------------

    private Account account = null;

    /**
    *** Bean constructor
    **/
    public AccountRecord()
    {
        super();
    }

    /**
    *** Constructor: a new record holding the key's values
    **/
    public AccountRecord(DBRecordKey<RT> key)
    {
        super(key);
    }

    // ------------------------------------------------------------------------

    public String getAccountID()
    {
        String v = (String)this.getFieldValue(FLD_accountID);
        return (v != null)? v : "";
    }

    /**
    *** Returns true if the Account of this record has been set or loaded
    **/
    public boolean hasAccount()
    {
        return (this.account != null);
    }

    /**
    *** Returns the Account of this record, read on first use (null if it does not exist)
    **/
    public Account getAccount()
    {
        if (this.account == null) {
            String acctID = this.getAccountID();
            if (!StringTools.isBlank(acctID)) {
                try {
                    this.account = Account.getAccount(acctID);
                } catch (DBException dbe) {
                    Print.logError("Unable to read Account: " + acctID + " [" + dbe + "]");
                }
            }
        }
        return this.account;
    }

    /**
    *** Sets the Account of this record (the stored accountID is not changed)
    **/
    public void setAccount(Account account)
    {
        this.account = account;
    }

    // ------------------------------------------------------------------------

    /**
    *** Key of a record that belongs to an Account
    **/
    public abstract static class AccountKey<RT>
        extends DBRecordKey<RT>
    {
        public AccountKey()
        {
            super();
        }
    }

}
