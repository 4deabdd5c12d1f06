// SHELL: generated placeholder, to be replaced
package org.valletia.rule.event;

import java.util.*;
import java.io.*;
import java.lang.reflect.*;
import org.valletia.*;
import org.valletia.db.*;
import org.valletia.db.tables.*;
import org.valletia.dbtools.*;
import org.valletia.dbtypes.*;
import org.valletia.rule.*;
import org.valletia.rule.selector.*;
import org.valletia.rule.tables.*;
import org.valletia.util.*;
import org.valletia.rule.*;
import org.valletia.rule.tables.*;
import org.valletia.rule.util.*;

public class EventFunctionMap implements FunctionMap {
    public static long getLastDCSActivity(String dcsName, String accountID) { return 0; }
    public EventFunctionMap(FunctionMapFactory fmf, int sparseSize, EventData ev, boolean sparse) { }
    public EventFunctionMap(FunctionMapFactory fmf, int sparseSize, Account acct, boolean sparse) { }
    public EventFunctionMap(FunctionMapFactory fmf, int sparseSize, Device dev, boolean sparse) { }
    public TimeZone getTimeZone() { return null; }
    public TimeZone getTimeZone(String tzid) { return null; }
    public int getStatusCode() { return 0; }
    public EventData getEventData() { return null; }
    public EventData getPreviousEventData() { return null; }
    public long getTimestamp() { return 0; }
    public long getTimestamp(long dft) { return 0; }
    public String getAccountID() { return null; }
    public String getDeviceID() { return null; }
    public GeoPoint getGeoPoint() { return null; }
    public GeoPoint getPreviousGeoPoint() { return null; }
    public Account getAccount() { return null; }
    public Device getDevice() { return null; }
    public User getUser() { return null; }
    public String getDriverID() { return null; }
    public Driver getDriver(String driverID) { return null; }
    public int getRecursionLevel() { return 0; }
    public BasicPrivateLabel getPrivateLabel() { return null; }
}
