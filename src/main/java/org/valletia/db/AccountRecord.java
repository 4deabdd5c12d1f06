// SHELL: generated placeholder, to be replaced
package org.valletia.db;

import java.util.*;
import java.io.*;
import java.lang.reflect.*;
import org.valletia.*;
import org.valletia.db.tables.*;
import org.valletia.dbtools.*;
import org.valletia.dbtypes.*;
import org.valletia.rule.*;
import org.valletia.rule.event.*;
import org.valletia.rule.selector.*;
import org.valletia.rule.tables.*;
import org.valletia.util.*;
import org.valletia.rule.*;
import org.valletia.rule.tables.*;
import org.valletia.rule.util.*;

public abstract class AccountRecord<RT> extends DBRecord<RT> {
    public static final String FLD_accountID = "accountID";
    public static DBField newField_accountID(boolean key) { return null; }
    public static String getSystemAdminAccountID() { return null; }
    public static boolean isSystemAdminAccountID(String accountID) { return false; }
    public AccountRecord() { }
    public AccountRecord(DBRecordKey<RT> key) { }
    public String getAccountID() { return null; }
    public boolean hasAccount() { return false; }
    public Account getAccount() { return null; }
    public void setAccount(Account account) { }
    public abstract static class AccountKey<RT> extends DBRecordKey<RT> {
        public AccountKey() { }
    }
}
