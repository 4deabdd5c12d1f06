// SHELL: generated placeholder, to be replaced
package org.valletia.db.tables;

import java.util.*;
import java.io.*;
import java.lang.reflect.*;
import org.valletia.*;
import org.valletia.db.*;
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

public class Account extends AccountRecord<Account> {
    public static final String FLD_totalPingCount = "totalPingCount";
    public static String TABLE_NAME() { return null; }
    public static DBFactory<Account> getFactory() { return null; }
    public static Account getAccount(String accountID) throws DBException { return null; }
    public static boolean exists(String accountID) throws DBException { return false; }
    public static boolean hasAnyDeviceLastNotifySince(long timeSec) throws DBException { return false; }
    public boolean isSystemAdmin() { return false; }
    public BasicPrivateLabel getPrivateLabel() { return null; }
    public String getTimeZone() { return null; }
    public void setCurrentUser(User user) { }
    public String getDateFormat() { return null; }
    public String getTimeFormat() { return null; }
    public String getNotifyEmail() { return null; }
    public String getKeyFieldValue(String key, String arg, BasicPrivateLabel bpl) { return null; }
    public boolean getSmsEnabled() { return false; }
    public void setTotalPingCount(int count) { }
    public boolean hasDeviceLastNotifySince(long timeSec, User user) throws DBException { return false; }
    public long getLastLoginTime() { return 0; }
    public boolean willExpire(long withinSec) { return false; }
    public boolean hasPasswordExpired() { return false; }
}
