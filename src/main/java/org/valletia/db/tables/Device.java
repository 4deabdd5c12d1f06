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

public class Device extends DeviceRecord<Device> {
    public static final String FLD_activeCorridor = "activeCorridor";
    public static final String FLD_notifyEmail = "notifyEmail";
    public static final String FLD_totalPingCount = "totalPingCount";
    public static Device.WorkHours DefaultWorkHours = null;
    public static String TABLE_NAME() { return null; }
    public static DBFactory<Device> getFactory() { return null; }
    public static boolean exists(String accountID, String deviceID) throws DBException { return false; }
    public static Device getDevice(Account account, String deviceID) throws DBException { return null; }
    public static Device getDevice(Account account, String deviceID, boolean create) throws DBException { return null; }
    public static void setRuleFactory(RuleFactory rf) { }
    public static RuleFactory getRuleFactory() { return null; }
    public static void setFuelManager(FuelManager fm) { }
    public static int getPeriodicMaintOdometerCount() { return 0; }
    public static int getPeriodicMaintEngHoursCount() { return 0; }
    public void setLastStartTime(long ts) { }
    public void setLastStopTime(long ts) { }
    public long getLastStartTime() { return 0; }
    public long getLastStopTime() { return 0; }
    public GeoPoint getLastValidLocation() { return null; }
    public GeoPoint getLastValidLocation(boolean tryLastEvent) { return null; }
    public boolean hasLastValidLocation() { return false; }
    public void updateOtherChangedEventFields() { }
    public double getLastFuelLevel() { return 0; }
    public void setLastFuelLevel(double v) { }
    public int getNotifyAction() { return 0; }
    public int getNotifyPriority() { return 0; }
    public String getNotifyEmail() { return null; }
    public String getNotifyEmail(boolean inclAccount, boolean inclImei) { return null; }
    public void setNotifyEmail(String v) { }
    public String getNotifySubject() { return null; }
    public String getNotifyText() { return null; }
    public String getNotifyDescription() { return null; }
    public boolean getNotifyUseWrapper() { return false; }
    public String getNotifySelector() { return null; }
    public String getKeyFieldValue(String key, String arg, BasicPrivateLabel bpl) { return null; }
    public void setLastNotifyEvent(EventData ev, String ruleID, boolean update) throws DBException { }
    public void setLastNotifyEvent(long timestamp, String ruleID, boolean update) throws DBException { }
    public String getMaintDescriptionKM(int ndx) { return null; }
    public void resetMaintOdometerKM(int ndx) { }
    public void resetReminder() { }
    public void setActiveCorridor(String id) { }
    public String getActiveCorridor() { return null; }
    public void addOtherChangedFieldNames(String[] fields) { }
    public void setParkedLocation(GeoPoint gp, double radiusM, boolean update) throws DBException { }
    public boolean isParked() { return false; }
    public boolean isParkedViolation(GeoPoint gp) { return false; }
    public boolean isReminderExpired(TimeZone tz) { return false; }
    public Object getDCServerConfig() { return null; }
    public String getDeviceCode() { return null; }
    public boolean insertEventData(EventData ev) { return false; }
    public void setTotalPingCount(int count) { }
    public boolean hasJobNumber() { return false; }
    public String getJobNumber() { return null; }
    public int getIgnitionStateAsOfEvent(EventData ev) { return 0; }
    public int getCurrentIgnitionState() { return 0; }
    public long getLastIgnitionOnTime() { return 0; }
    public long getLastIgnitionOffTime() { return 0; }
    public long getLastTotalConnectTime() { return 0; }
    public boolean hasHoursOfOperation() { return false; }
    public boolean isHoursOfOperation(DateTime dt, TimeZone tz) { return false; }
    public double getLastOdometerKM() { return 0; }
    public double getOdometerOffsetKM() { return 0; }
    public double getMaintIntervalKM(int ndx) { return 0; }
    public double getMaintOdometerKM(int ndx) { return 0; }
    public void setMaintTriggeredKM(int ndx) { }
    public double getLastEngineHours() { return 0; }
    public double getEngineHoursOffset() { return 0; }
    public double getMaintIntervalHR(int ndx) { return 0; }
    public double getMaintEngHoursHR(int ndx) { return 0; }
    public double getSpeedLimitKPH() { return 0; }
    public double getLastOilLevel() { return 0; }
    public String getThermalProfile() { return null; }
    public boolean hasPushpinID() { return false; }
    public String getPushpinID() { return null; }
    public long getLastInputState() { return 0; }
    public String getVehicleID() { return null; }
    public String getLastVehicleID() { return null; }
    public String getEquipmentType() { return null; }
    public long getEquipmentStatus() { return 0; }
    public static class WorkHours {
        public boolean isMatch(DateTime dt, TimeZone tz) { return false; }
    }
}
