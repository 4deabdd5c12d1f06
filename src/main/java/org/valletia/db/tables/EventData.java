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

public class EventData extends DeviceRecord<EventData> {
    public static DBFactory<EventData> getFactory() { return null; }
    public static EventData getEventData(String accountID, String deviceID, long timestamp, int statusCode) throws DBException { return null; }
    public static EventData copySynthesizedEvent(EventData ev, int statusCode) { return null; }
    public static long countRangeEvents(String accountID, String deviceID, long startTime, long endTime, int[] statusCodes, boolean validGPS, EventData.LimitType limitType, long limit, String where) throws DBException { return 0; }
    public static EventData getNextEventData(String accountID, String deviceID, long timestamp, int[] statusCodes, boolean validGPS) throws DBException { return null; }
    public static boolean isValidTemperature(double t) { return false; }
    public static int getThermoCount() { return 0; }
    public void setGeoPoint(GeoPoint gp) { }
    public void setGeoPoint(double lat, double lon) { }
    public void setSpeedKPH(double v) { }
    public void setOdometerKM(double v) { }
    public void setThermoAverage(int ndx, double v) { }
    public void setDriverMessage(String v) { }
    public void setDriverID(String v) { }
    public void setFuelLevel(double v) { }
    public void setAddress(String v) { }
    public void setHeading(double v) { }
    public void setAltitude(double v) { }
    public void setDistanceKM(double v) { }
    public void setGeozoneID(String v) { }
    public void setPreviousEventData(EventData ev) { }
    public String getSubdivision() { return null; }
    public String getAddress() { return null; }
    public int getStatusCode() { return 0; }
    public double getLatitude() { return 0; }
    public double getLongitude() { return 0; }
    public double getOdometerKM() { return 0; }
    public double getFuelTotal() { return 0; }
    public double getFuelLevel(boolean estimate) { return 0; }
    public long getTimestamp() { return 0; }
    public double getSpeedKPH() { return 0; }
    public boolean hasAddress() { return false; }
    public void reloadAddress() { }
    public EventData getPreviousEventData(boolean validGPS) throws DBException { return null; }
    public EventData getPreviousEventData(int[] statusCodes, boolean validGPS) throws DBException { return null; }
    public String getGeozoneID() { return null; }
    public String getKeyFieldValue(String key, String arg, BasicPrivateLabel bpl) { return null; }
    public boolean isValidGeoPoint() { return false; }
    public GeoPoint getGeoPoint() { return null; }
    public boolean hasCellLocation() { return false; }
    public GeoPoint getCellGeoPoint() { return null; }
    public boolean getIsSynthesizedEvent() { return false; }
    public long getInputMask() { return 0; }
    public boolean hasJobNumber() { return false; }
    public String getJobNumber() { return null; }
    public long getOBDFault() { return 0; }
    public double getSpeedLimitKPH() { return 0; }
    public double getOilLevel() { return 0; }
    public double getThermoAverage(int ndx) { return 0; }
    public String getStatusCodeIconSelector(BasicPrivateLabel bpl) { return null; }
    public String getStatusCodeIconName(BasicPrivateLabel bpl) { return null; }
    public String getStatusCodeDescription(BasicPrivateLabel bpl) { return null; }
    public long getGpsAge() { return 0; }
    public long getCreationAge() { return 0; }
    public double getHeading() { return 0; }
    public double getAltitude() { return 0; }
    public double getDistanceKM() { return 0; }
    public String getGeozoneDescription() { return null; }
    public long getGeozoneIndex() { return 0; }
    public int getPriority() { return 0; }
    public double getFuelLevel2() { return 0; }
    public double getBatteryLevel() { return 0; }
    public double getBatteryVolts() { return 0; }
    public double getVBatteryVolts() { return 0; }
    public double getCoolantTemp() { return 0; }
    public double getCoolantLevel() { return 0; }
    public double getOilTemp() { return 0; }
    public double getOilPressure() { return 0; }
    public long getEngineRpm() { return 0; }
    public double getThermoAverage0() { return 0; }
    public double getThermoAverage1() { return 0; }
    public double getThermoAverage2() { return 0; }
    public double getThermoAverage3() { return 0; }
    public double getThermoAverage4() { return 0; }
    public double getThermoAverage5() { return 0; }
    public double getThermoAverage6() { return 0; }
    public double getThermoAverage7() { return 0; }
    public double getAnalog0() { return 0; }
    public double getAnalog1() { return 0; }
    public double getAnalog2() { return 0; }
    public double getAnalog3() { return 0; }
    public double getPulseCount() { return 0; }
    public boolean getIsFirstEvent() { return false; }
    public boolean getIsLastEvent() { return false; }
    public static class Key extends DeviceRecord.DeviceKey<EventData> {
        public Key(String accountID, String deviceID, long timestamp, int statusCode) { }
        public DBFactory<EventData> getFactory() { return null; }
    }
    public static enum LimitType {
        LAST;
    }
}
