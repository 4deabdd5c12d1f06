/*
 * Describes the EventData table, one row per device event keyed by account, device, timestamp in
 * seconds and status code, with typed accessors for the position, motion, address, geozone and
 * sensor columns. Range reads build their WHERE clause in _rangeWhere, which adds JDBC parameters
 * to a list in the same order as its placeholders. _getRangeEvents and countRangeEvents run that
 * clause on the default connection and release it in finally. Previous and next lookups are
 * one-row range reads, ordered descending or ascending. An instance also keeps two unstored
 * values: a cached previous event and a synthesized flag. getKeyFieldValue resolves notification
 * template keys, falling back to the device and then the account.
 */
package org.valletia.db.tables;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.valletia.db.BasicPrivateLabel;
import org.valletia.db.DeviceRecord;
import org.valletia.db.StatusCodes;
import org.valletia.dbtools.DBConnection;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBProvider;
import org.valletia.util.DateTime;
import org.valletia.util.GeoPoint;
import org.valletia.util.Print;
import org.valletia.util.StringTools;

/**
*** <code>EventData</code> table definition.
*** One record per tracking event of a device (key: account, device, timestamp, status code).
**/

public class EventData
    extends DeviceRecord<EventData>
{

    // ------------------------------------------------------------------------

    /* which end of a time range a limited count keeps */
    public static enum LimitType {
        FIRST,
        LAST;
    }

    // ------------------------------------------------------------------------

    public static final String _TABLE_NAME          = "EventData";
    public static String TABLE_NAME() { return DBProvider._translateTableName(_TABLE_NAME); }

    /**
     * This is the stored default of every thermoAverage column (dftval=-9999) and is also returned
     * for an out-of-range index. isValidTemperature rejects it because it is below -273.15.
     */
    public static final double INVALID_TEMPERATURE  = -9999.0;
    /**
     * Must equal the number of thermoAverage columns in FieldInfo and COPY_FIELDS.
     * getThermoAverage and setThermoAverage check indexes against it.
     */
    private static final int   THERMO_COUNT         = 8;
    /**
     * Must equal the number of analog columns in FieldInfo and COPY_FIELDS. getAnalog checks
     * indexes against it.
     */
    private static final int   ANALOG_COUNT         = 4;

    /* field names */
    public static final String FLD_timestamp        = "timestamp";
    public static final String FLD_statusCode       = "statusCode";
    public static final String FLD_latitude         = "latitude";
    public static final String FLD_longitude        = "longitude";
    public static final String FLD_gpsAge           = "gpsAge";
    public static final String FLD_speedKPH         = "speedKPH";
    public static final String FLD_heading          = "heading";
    public static final String FLD_altitude         = "altitude";
    public static final String FLD_cellLatitude     = "cellLatitude";
    public static final String FLD_cellLongitude    = "cellLongitude";
    public static final String FLD_address          = "address";
    public static final String FLD_subdivision      = "subdivision";
    public static final String FLD_geozoneIndex     = "geozoneIndex";
    public static final String FLD_geozoneID        = "geozoneID";
    public static final String FLD_odometerKM       = "odometerKM";
    public static final String FLD_distanceKM       = "distanceKM";
    public static final String FLD_inputMask        = "inputMask";
    public static final String FLD_priority         = "priority";
    public static final String FLD_driverID         = "driverID";
    public static final String FLD_driverMessage    = "driverMessage";
    public static final String FLD_jobNumber        = "jobNumber";
    public static final String FLD_j1708Fault       = "j1708Fault";
    public static final String FLD_speedLimitKPH    = "speedLimitKPH";
    public static final String FLD_fuelLevel        = "fuelLevel";
    public static final String FLD_fuelLevel2       = "fuelLevel2";
    public static final String FLD_fuelTotal        = "fuelTotal";
    public static final String FLD_oilLevel         = "oilLevel";
    public static final String FLD_oilTemp          = "oilTemp";
    public static final String FLD_oilPressure      = "oilPressure";
    public static final String FLD_coolantTemp      = "coolantTemp";
    public static final String FLD_coolantLevel     = "coolantLevel";
    public static final String FLD_engineRpm        = "engineRpm";
    public static final String FLD_batteryLevel     = "batteryLevel";
    public static final String FLD_batteryVolts     = "batteryVolts";
    public static final String FLD_vBatteryVolts    = "vBatteryVolts";
    public static final String FLD_thermoAverage_   = "thermoAverage"; // + 0..7
    public static final String FLD_analog_          = "analog";        // + 0..3
    public static final String FLD_pulseCount       = "pulseCount";

    /* the fields a synthesized copy takes over (all but the key and creationTime) */
    private static final String COPY_FIELDS[] = {
        FLD_latitude, FLD_longitude, FLD_gpsAge, FLD_speedKPH, FLD_heading, FLD_altitude,
        FLD_cellLatitude, FLD_cellLongitude, FLD_address, FLD_subdivision, FLD_geozoneIndex, FLD_geozoneID,
        FLD_odometerKM, FLD_distanceKM, FLD_inputMask, FLD_priority, FLD_driverID, FLD_driverMessage,
        FLD_jobNumber, FLD_j1708Fault, FLD_speedLimitKPH, FLD_fuelLevel, FLD_fuelLevel2, FLD_fuelTotal,
        FLD_oilLevel, FLD_oilTemp, FLD_oilPressure, FLD_coolantTemp, FLD_coolantLevel, FLD_engineRpm,
        FLD_batteryLevel, FLD_batteryVolts, FLD_vBatteryVolts,
        FLD_thermoAverage_+"0", FLD_thermoAverage_+"1", FLD_thermoAverage_+"2", FLD_thermoAverage_+"3",
        FLD_thermoAverage_+"4", FLD_thermoAverage_+"5", FLD_thermoAverage_+"6", FLD_thermoAverage_+"7",
        FLD_analog_+"0", FLD_analog_+"1", FLD_analog_+"2", FLD_analog_+"3", FLD_pulseCount,
    };

    /**
     * The key is accountID, deviceID, timestamp and statusCode, so two events in the same second
     * differ only by status code. COPY_FIELDS must list every other column here except
     * creationTime, or a synthesized copy would miss it.
     */
    private static DBField FieldInfo[] = {
        newField_accountID(true),
        newField_deviceID(true),
        new DBField(FLD_timestamp       , Long.TYPE    , DBField.TYPE_UINT32     , "Timestamp"          , "key=true format=time"),
        new DBField(FLD_statusCode      , Integer.TYPE , DBField.TYPE_UINT32     , "Status Code"        , "key=true format=X2 editor=statusCode"),
        new DBField(FLD_latitude        , Double.TYPE  , DBField.TYPE_DOUBLE     , "Latitude"           , "format=#0.00000"),
        new DBField(FLD_longitude       , Double.TYPE  , DBField.TYPE_DOUBLE     , "Longitude"          , "format=#0.00000"),
        new DBField(FLD_gpsAge          , Long.TYPE    , DBField.TYPE_UINT32     , "GPS Fix Age"        , ""),
        new DBField(FLD_speedKPH        , Double.TYPE  , DBField.TYPE_DOUBLE     , "Speed KPH"          , "format=#0.0 units=speed"),
        new DBField(FLD_heading         , Double.TYPE  , DBField.TYPE_DOUBLE     , "Heading"            , "format=#0.0"),
        new DBField(FLD_altitude        , Double.TYPE  , DBField.TYPE_DOUBLE     , "Altitude Meters"    , "format=#0.0"),
        new DBField(FLD_cellLatitude    , Double.TYPE  , DBField.TYPE_DOUBLE     , "Cell Tower Latitude", "format=#0.00000"),
        new DBField(FLD_cellLongitude   , Double.TYPE  , DBField.TYPE_DOUBLE     , "Cell Tower Longitude","format=#0.00000"),
        new DBField(FLD_address         , String.class , DBField.TYPE_ADDRESS()  , "Address"            , "utf8=true"),
        new DBField(FLD_subdivision     , String.class , DBField.TYPE_STRING(32) , "Subdivision"        , "utf8=true"),
        new DBField(FLD_geozoneIndex    , Long.TYPE    , DBField.TYPE_UINT32     , "Geozone Index"      , ""),
        new DBField(FLD_geozoneID       , String.class , DBField.TYPE_STRING(32) , "Geozone ID"         , ""),
        new DBField(FLD_odometerKM      , Double.TYPE  , DBField.TYPE_DOUBLE     , "Odometer KM"        , "format=#0.0 units=distance"),
        new DBField(FLD_distanceKM      , Double.TYPE  , DBField.TYPE_DOUBLE     , "Distance KM"        , "format=#0.0 units=distance"),
        new DBField(FLD_inputMask       , Long.TYPE    , DBField.TYPE_UINT32     , "Input Mask"         , "format=X4"),
        new DBField(FLD_priority        , Integer.TYPE , "UINT16"                , "Priority"           , ""),
        new DBField(FLD_driverID        , String.class , DBField.TYPE_STRING(32) , "Driver ID"          , ""),
        new DBField(FLD_driverMessage   , String.class , DBField.TYPE_STRING(200), "Driver Message"     , "utf8=true"),
        new DBField(FLD_jobNumber       , String.class , DBField.TYPE_STRING(32) , "Job Number"         , ""),
        new DBField(FLD_j1708Fault      , Long.TYPE    , "UINT64"                , "OBD Fault Code"     , "format=X8"),
        new DBField(FLD_speedLimitKPH   , Double.TYPE  , DBField.TYPE_DOUBLE     , "Speed Limit KPH"    , "format=#0.0 units=speed"),
        new DBField(FLD_fuelLevel       , Double.TYPE  , DBField.TYPE_DOUBLE     , "Fuel Level"         , "format=#0.00"),
        new DBField(FLD_fuelLevel2      , Double.TYPE  , DBField.TYPE_DOUBLE     , "Fuel Level 2"       , "format=#0.00"),
        new DBField(FLD_fuelTotal       , Double.TYPE  , DBField.TYPE_DOUBLE     , "Fuel Total"         , "format=#0.0 units=volume"),
        new DBField(FLD_oilLevel        , Double.TYPE  , DBField.TYPE_DOUBLE     , "Oil Level"          , "format=#0.00"),
        new DBField(FLD_oilTemp         , Double.TYPE  , DBField.TYPE_DOUBLE     , "Oil Temperature"    , "format=#0.0"),
        new DBField(FLD_oilPressure     , Double.TYPE  , DBField.TYPE_DOUBLE     , "Oil Pressure"       , "format=#0.0"),
        new DBField(FLD_coolantTemp     , Double.TYPE  , DBField.TYPE_DOUBLE     , "Coolant Temperature", "format=#0.0"),
        new DBField(FLD_coolantLevel    , Double.TYPE  , DBField.TYPE_DOUBLE     , "Coolant Level"      , "format=#0.00"),
        new DBField(FLD_engineRpm       , Long.TYPE    , DBField.TYPE_UINT32     , "Engine RPM"         , ""),
        new DBField(FLD_batteryLevel    , Double.TYPE  , DBField.TYPE_DOUBLE     , "Battery Level"      , "format=#0.00"),
        new DBField(FLD_batteryVolts    , Double.TYPE  , DBField.TYPE_DOUBLE     , "Battery Volts"      , "format=#0.0"),
        new DBField(FLD_vBatteryVolts   , Double.TYPE  , DBField.TYPE_DOUBLE     , "Vehicle Battery Volts","format=#0.0"),
        new DBField(FLD_thermoAverage_+"0", Double.TYPE, DBField.TYPE_DOUBLE     , "Temperature 0"      , "format=#0.0 dftval=-9999"),
        new DBField(FLD_thermoAverage_+"1", Double.TYPE, DBField.TYPE_DOUBLE     , "Temperature 1"      , "format=#0.0 dftval=-9999"),
        new DBField(FLD_thermoAverage_+"2", Double.TYPE, DBField.TYPE_DOUBLE     , "Temperature 2"      , "format=#0.0 dftval=-9999"),
        new DBField(FLD_thermoAverage_+"3", Double.TYPE, DBField.TYPE_DOUBLE     , "Temperature 3"      , "format=#0.0 dftval=-9999"),
        new DBField(FLD_thermoAverage_+"4", Double.TYPE, DBField.TYPE_DOUBLE     , "Temperature 4"      , "format=#0.0 dftval=-9999"),
        new DBField(FLD_thermoAverage_+"5", Double.TYPE, DBField.TYPE_DOUBLE     , "Temperature 5"      , "format=#0.0 dftval=-9999"),
        new DBField(FLD_thermoAverage_+"6", Double.TYPE, DBField.TYPE_DOUBLE     , "Temperature 6"      , "format=#0.0 dftval=-9999"),
        new DBField(FLD_thermoAverage_+"7", Double.TYPE, DBField.TYPE_DOUBLE     , "Temperature 7"      , "format=#0.0 dftval=-9999"),
        new DBField(FLD_analog_+"0"     , Double.TYPE  , DBField.TYPE_DOUBLE     , "Analog 0"           , "format=#0.0"),
        new DBField(FLD_analog_+"1"     , Double.TYPE  , DBField.TYPE_DOUBLE     , "Analog 1"           , "format=#0.0"),
        new DBField(FLD_analog_+"2"     , Double.TYPE  , DBField.TYPE_DOUBLE     , "Analog 2"           , "format=#0.0"),
        new DBField(FLD_analog_+"3"     , Double.TYPE  , DBField.TYPE_DOUBLE     , "Analog 3"           , "format=#0.0"),
        new DBField(FLD_pulseCount      , Double.TYPE  , DBField.TYPE_DOUBLE     , "Pulse Count"        , "format=#0"),
        newField_creationTime(),
    };

    /* factory constructor */
    private static DBFactory<EventData> factory = null;
    /**
     * Built once on the first call and reused after that. It is created as not editable, and both
     * Account and Device are registered as parent tables.
     */
    public static DBFactory<EventData> getFactory()
    {
        if (factory == null) {
            factory = DBFactory.createDBFactory(
                TABLE_NAME(),
                FieldInfo,
                DBFactory.KeyType.PRIMARY,
                EventData.class,
                EventData.Key.class,
                false/*editable*/, true/*viewable*/);
            factory.addParentTable(Account.TABLE_NAME());
            factory.addParentTable(Device.TABLE_NAME());
        }
        return factory;
    }

    /* Bean instance */
    public EventData()
    {
        super();
    }

    /* database record */
    public EventData(EventData.Key key)
    {
        super(key);
    }

    // ------------------------------------------------------------------------

    public void setCreationDefaultValues()
    {
        super.setRuntimeDefaultValues();
    }

    public String toString()
    {
        // Gives account, device, timestamp in seconds, and the status code as formatted by
        // StatusCodes.GetHex, joined by "/".
        return this.getAccountID() + "/" + this.getDeviceID() + "/" + this.getTimestamp() + "/" + StatusCodes.GetHex(this.getStatusCode());
    }

    // ------------------------------------------------------------------------
    // key

    public long getTimestamp()
    {
        // The value is in seconds, since formatDateTime multiplies it by 1000 to build a Date.
        return this.getFieldValue(FLD_timestamp, 0L);
    }

    public int getStatusCode()
    {
        return this.getFieldValue(FLD_statusCode, 0);
    }

    /* description of the status code: the StatusCode table, else the built-in description */
    public String getStatusCodeDescription(BasicPrivateLabel bpl)
    {
        int code = this.getStatusCode();
        // The built-in description from StatusCodes is passed as the fallback, used when the
        // StatusCode table gives no description for this device and code.
        return StatusCode.getDescription(this.getDevice(), code, bpl, StatusCodes.GetDescription(code, bpl));
    }

    public String getStatusCodeIconSelector(BasicPrivateLabel bpl)
    {
        return StatusCode.getIconSelector(this.getDevice(), this.getStatusCode(), bpl);
    }

    public String getStatusCodeIconName(BasicPrivateLabel bpl)
    {
        return StatusCode.getIconName(this.getDevice(), this.getStatusCode(), bpl);
    }

    // ------------------------------------------------------------------------
    // location and motion

    public double getLatitude()
    {
        return this.getFieldValue(FLD_latitude, 0.0);
    }

    public double getLongitude()
    {
        return this.getFieldValue(FLD_longitude, 0.0);
    }

    public void setGeoPoint(double lat, double lon)
    {
        this.setFieldValue(FLD_latitude , lat);
        this.setFieldValue(FLD_longitude, lon);
    }

    public void setGeoPoint(GeoPoint gp)
    {
        // A null point stores 0/0, which the validGPS SQL filter in _rangeWhere excludes.
        if (gp != null) {
            this.setGeoPoint(gp.getLatitude(), gp.getLongitude());
        } else {
            this.setGeoPoint(0.0, 0.0);
        }
    }

    public GeoPoint getGeoPoint()
    {
        // A new GeoPoint is built on each call, so changing it does not write back to this record.
        return new GeoPoint(this.getLatitude(), this.getLongitude());
    }

    public boolean isValidGeoPoint()
    {
        return GeoPoint.isValid(this.getLatitude(), this.getLongitude());
    }

    public boolean hasCellLocation()
    {
        // Cell tower coordinates are separate columns and are checked independently of the GPS
        // latitude and longitude.
        return GeoPoint.isValid(this.getFieldValue(FLD_cellLatitude, 0.0), this.getFieldValue(FLD_cellLongitude, 0.0));
    }

    public GeoPoint getCellGeoPoint()
    {
        return new GeoPoint(this.getFieldValue(FLD_cellLatitude, 0.0), this.getFieldValue(FLD_cellLongitude, 0.0));
    }

    public long getGpsAge()
    {
        return this.getFieldValue(FLD_gpsAge, 0L);
    }

    public double getSpeedKPH()
    {
        return this.getFieldValue(FLD_speedKPH, 0.0);
    }
    public void setSpeedKPH(double v)
    {
        this.setFieldValue(FLD_speedKPH, v);
    }

    public double getHeading()
    {
        return this.getFieldValue(FLD_heading, 0.0);
    }
    public void setHeading(double v)
    {
        this.setFieldValue(FLD_heading, v);
    }

    public double getAltitude()
    {
        return this.getFieldValue(FLD_altitude, 0.0);
    }
    public void setAltitude(double v)
    {
        this.setFieldValue(FLD_altitude, v);
    }

    public double getOdometerKM()
    {
        return this.getFieldValue(FLD_odometerKM, 0.0);
    }
    public void setOdometerKM(double v)
    {
        this.setFieldValue(FLD_odometerKM, v);
    }

    public double getDistanceKM()
    {
        return this.getFieldValue(FLD_distanceKM, 0.0);
    }
    public void setDistanceKM(double v)
    {
        this.setFieldValue(FLD_distanceKM, v);
    }

    public double getSpeedLimitKPH()
    {
        return this.getFieldValue(FLD_speedLimitKPH, 0.0);
    }

    // ------------------------------------------------------------------------
    // address and geozone

    public boolean hasAddress()
    {
        // An address made only of whitespace counts as absent, because getAddress trims it first.
        return !StringTools.isBlank(this.getAddress());
    }

    public String getAddress()
    {
        return StringTools.trim(this.getFieldValue(FLD_address, ""));
    }
    public void setAddress(String v)
    {
        this.setFieldValue(FLD_address, StringTools.trim(v));
    }

    public String getSubdivision()
    {
        return StringTools.trim(this.getFieldValue(FLD_subdivision, ""));
    }

    /* rereads the address the host may have filled in since this event was saved */
    public void reloadAddress()
    {
        // Rereads the stored row by this event's key. Only a non-blank stored address overwrites
        // the in-memory one, so a blank row never clears it. A database error is logged, not
        // thrown.
        try {
            EventData ev = EventData.getEventData(this.getAccountID(), this.getDeviceID(), this.getTimestamp(), this.getStatusCode());
            if ((ev != null) && ev.hasAddress()) {
                this.setAddress(ev.getAddress());
                // The subdivision is copied together with the address, so the two always come from
                // the same stored row.
                this.setFieldValue(FLD_subdivision, ev.getSubdivision());
            }
        } catch (DBException dbe) {
            Print.logError("Unable to reload EventData address: " + this + " - " + dbe);
        }
    }

    public String getGeozoneID()
    {
        return StringTools.trim(this.getFieldValue(FLD_geozoneID, ""));
    }
    public void setGeozoneID(String v)
    {
        this.setFieldValue(FLD_geozoneID, StringTools.trim(v));
    }

    public long getGeozoneIndex()
    {
        return this.getFieldValue(FLD_geozoneIndex, 0L);
    }

    /* description of the event's geozone ("" if none) */
    public String getGeozoneDescription()
    {
        String zoneID = this.getGeozoneID();
        // A blank geozone ID returns "" without querying the database.
        if (StringTools.isBlank(zoneID)) {
            return "";
        }
        try {
            List<Geozone> gz = Geozone._getGeozones(this.getAccountID(), zoneID, null, false);
            // If more than one geozone matches, the description of the first one returned is used.
            // An empty result gives "".
            return !gz.isEmpty()? gz.get(0).getDescription() : "";
        } catch (DBException dbe) {
            // A read error is logged and gives "", so template output never fails because of a
            // geozone lookup.
            Print.logError("Unable to read Geozone " + zoneID + ": " + dbe);
            return "";
        }
    }

    // ------------------------------------------------------------------------
    // sensors

    public long getInputMask()
    {
        return this.getFieldValue(FLD_inputMask, 0L);
    }

    public int getPriority()
    {
        return this.getFieldValue(FLD_priority, 0);
    }

    public void setDriverID(String v)
    {
        this.setFieldValue(FLD_driverID, StringTools.trim(v));
    }

    public void setDriverMessage(String v)
    {
        this.setFieldValue(FLD_driverMessage, StringTools.trim(v));
    }

    public boolean hasJobNumber()
    {
        return !StringTools.isBlank(this.getJobNumber());
    }
    public String getJobNumber()
    {
        return StringTools.trim(this.getFieldValue(FLD_jobNumber, ""));
    }

    public long getOBDFault()
    {
        return this.getFieldValue(FLD_j1708Fault, 0L);
    }

    /* fuel level [0..1] ('estimate': the stored level is the only one kept) */
    public double getFuelLevel(boolean estimate)
    {
        return this.getFieldValue(FLD_fuelLevel, 0.0);
    }
    public void setFuelLevel(double v)
    {
        this.setFieldValue(FLD_fuelLevel, v);
    }

    public double getFuelLevel2()
    {
        return this.getFieldValue(FLD_fuelLevel2, 0.0);
    }

    public double getFuelTotal()
    {
        return this.getFieldValue(FLD_fuelTotal, 0.0);
    }

    public double getOilLevel()
    {
        return this.getFieldValue(FLD_oilLevel, 0.0);
    }

    public double getOilTemp()
    {
        return this.getFieldValue(FLD_oilTemp, 0.0);
    }

    public double getOilPressure()
    {
        return this.getFieldValue(FLD_oilPressure, 0.0);
    }

    public double getCoolantTemp()
    {
        return this.getFieldValue(FLD_coolantTemp, 0.0);
    }

    public double getCoolantLevel()
    {
        return this.getFieldValue(FLD_coolantLevel, 0.0);
    }

    public long getEngineRpm()
    {
        return this.getFieldValue(FLD_engineRpm, 0L);
    }

    public double getBatteryLevel()
    {
        return this.getFieldValue(FLD_batteryLevel, 0.0);
    }

    public double getBatteryVolts()
    {
        return this.getFieldValue(FLD_batteryVolts, 0.0);
    }

    public double getVBatteryVolts()
    {
        return this.getFieldValue(FLD_vBatteryVolts, 0.0);
    }

    public double getPulseCount()
    {
        return this.getFieldValue(FLD_pulseCount, 0.0);
    }

    /* temperatures (INVALID_TEMPERATURE when not reported) */
    public static int getThermoCount()
    {
        return THERMO_COUNT;
    }

    public static boolean isValidTemperature(double t)
    {
        // For example, -9999 (INVALID_TEMPERATURE), NaN and 1000.0 are all rejected because both
        // bounds are strict, while 25.0 passes.
        return !Double.isNaN(t) && (t > -273.15) && (t < 1000.0);
    }

    public double getThermoAverage(int ndx)
    {
        // An index outside 0..7, such as 8, returns INVALID_TEMPERATURE instead of throwing.
        if ((ndx < 0) || (ndx >= THERMO_COUNT)) {
            return INVALID_TEMPERATURE;
        }
        return this.getFieldValue(FLD_thermoAverage_ + ndx, INVALID_TEMPERATURE);
    }
    public void setThermoAverage(int ndx, double v)
    {
        // An index outside 0..7 is ignored silently and nothing is stored.
        if ((ndx >= 0) && (ndx < THERMO_COUNT)) {
            this.setFieldValue(FLD_thermoAverage_ + ndx, v);
        }
    }

    public double getThermoAverage0() { return this.getThermoAverage(0); }
    public double getThermoAverage1() { return this.getThermoAverage(1); }
    public double getThermoAverage2() { return this.getThermoAverage(2); }
    public double getThermoAverage3() { return this.getThermoAverage(3); }
    public double getThermoAverage4() { return this.getThermoAverage(4); }
    public double getThermoAverage5() { return this.getThermoAverage(5); }
    public double getThermoAverage6() { return this.getThermoAverage(6); }
    public double getThermoAverage7() { return this.getThermoAverage(7); }

    public double getAnalog(int ndx)
    {
        // Unlike the temperature getter, an index outside 0..3 gives 0.0, which cannot be told
        // apart from a stored zero.
        return ((ndx >= 0) && (ndx < ANALOG_COUNT))? this.getFieldValue(FLD_analog_ + ndx, 0.0) : 0.0;
    }
    public double getAnalog0() { return this.getAnalog(0); }
    public double getAnalog1() { return this.getAnalog(1); }
    public double getAnalog2() { return this.getAnalog(2); }
    public double getAnalog3() { return this.getAnalog(3); }

    /* seconds since this event was saved (0 if not saved) */
    public long getCreationAge()
    {
        long ct = this.getFieldValue(FLD_creationTime, 0L);
        // For example, creationTime 1000 and a current time of 1060 give 60. A creation time ahead
        // of the clock is clamped to 0, not made negative.
        return (ct > 0L)? Math.max(0L, DateTime.getCurrentTimeSec() - ct) : 0L;
    }

    // ------------------------------------------------------------------------
    // synthesized events (added by a rule action; they add no further events)

    private boolean isSynthesized = false;

    /**
     * The flag lives only in this object, is set only by copySynthesizedEvent, and is not a
     * column, so a record reloaded from the database reads false.
     */
    public boolean getIsSynthesizedEvent()
    {
        return this.isSynthesized;
    }

    /* unsaved copy of the event with another status code, marked synthesized */
    public static EventData copySynthesizedEvent(EventData ev, int statusCode)
    {
        if (ev == null) {
            return null;
        }
        // The copy keeps the source's account, device and timestamp and takes the new status code,
        // so its key differs from the source only in that code.
        EventData.Key key = new EventData.Key(ev.getAccountID(), ev.getDeviceID(), ev.getTimestamp(), statusCode);
        EventData copy = key.getDBRecord();
        // Only the COPY_FIELDS columns are carried over, so creationTime is not copied from the
        // source.
        for (String f : COPY_FIELDS) {
            copy.setFieldValue(f, ev.getFieldValue(f));
        }
        // The source's Account and Device objects are attached to the copy as they are, not
        // reloaded.
        copy.setAccount(ev.getAccount());
        copy.setDevice(ev.getDevice());
        copy.isSynthesized = true;
        return copy;
    }

    // ------------------------------------------------------------------------
    // previous / next events

    private EventData previousEvent = null;

    /**
     * Lets a caller supply the previous event up front. getPreviousEventData(boolean) returns it
     * without a query whenever it satisfies the validGPS request.
     */
    public void setPreviousEventData(EventData ev)
    {
        this.previousEvent = ev;
    }

    /* the event of this device before this one (with valid GPS if 'validGPS'), or null */
    public EventData getPreviousEventData(boolean validGPS)
        throws DBException
    {
        // The cached event is used if GPS is not required, or if it is required and the cached
        // event has a valid point.
        if ((this.previousEvent != null) && (!validGPS || this.previousEvent.isValidGeoPoint())) {
            return this.previousEvent;
        }
        // Null status codes let any code qualify, and the search ends one second before this
        // event.
        EventData ev = EventData.getPreviousEventData(this.getAccountID(), this.getDeviceID(), this.getTimestamp(), null, validGPS);
        if (ev != null) {
            ev.setAccount(this.getAccount());
            ev.setDevice(this.getDevice());
            // Only an unfiltered result is cached. A GPS-filtered result may skip later events
            // that have no fix, so it is not necessarily the event immediately before this one.
            if (!validGPS) {
                this.previousEvent = ev;
            }
        }
        return ev;
    }

    /* the event of this device before this one with one of the status codes (any if null) */
    public EventData getPreviousEventData(int statusCodes[], boolean validGPS)
        throws DBException
    {
        // This variant never reads or fills the cache, so each call queries the database.
        return EventData.getPreviousEventData(this.getAccountID(), this.getDeviceID(), this.getTimestamp(), statusCodes, validGPS);
    }

    public boolean getIsFirstEvent()
    {
        try {
            // A database error yields false, so a failed read is treated as "not the first event".
            return (EventData.getPreviousEventData(this.getAccountID(), this.getDeviceID(), this.getTimestamp(), null, false) == null);
        } catch (DBException dbe) {
            Print.logError("Unable to read previous EventData: " + dbe);
            return false;
        }
    }

    public boolean getIsLastEvent()
    {
        try {
            // A database error yields false, so a failed read is treated as "not the last event".
            return (EventData.getNextEventData(this.getAccountID(), this.getDeviceID(), this.getTimestamp(), null, false) == null);
        } catch (DBException dbe) {
            Print.logError("Unable to read next EventData: " + dbe);
            return false;
        }
    }

    /* last event before 'timestamp' (any time if < 0) */
    public static EventData getPreviousEventData(String accountID, String deviceID, long timestamp, int statusCodes[], boolean validGPS)
        throws DBException
    {
        // The end is timestamp - 1, so for timestamp 1000 the range ends at 999. This excludes
        // this event and any other event in the same second. A negative timestamp leaves the end
        // open. A descending read limited to one row returns the latest match.
        long end = (timestamp >= 0L)? (timestamp - 1L) : -1L;
        EventData ev[] = EventData._getRangeEvents(accountID, deviceID, -1L, end, statusCodes, validGPS, false, 1L);
        return (ev.length > 0)? ev[0] : null;
    }

    /* first event after 'timestamp' */
    public static EventData getNextEventData(String accountID, String deviceID, long timestamp, int statusCodes[], boolean validGPS)
        throws DBException
    {
        // The start is timestamp + 1, so events in the same second are excluded. With an open end,
        // an ascending read limited to one row returns the earliest later event.
        EventData ev[] = EventData._getRangeEvents(accountID, deviceID, timestamp + 1L, -1L, statusCodes, validGPS, true, 1L);
        return (ev.length > 0)? ev[0] : null;
    }

    /**
    *** Counts the events of a device in [startTime, endTime] (a bound < 0 is open), with one of the
    *** status codes (any if null), and with valid GPS if 'validGPS' ('where' is not used). A limit > 0
    *** caps the count (the first or last 'limit' events).
    **/
    public static long countRangeEvents(String accountID, String deviceID, long startTime, long endTime,
        int statusCodes[], boolean validGPS, EventData.LimitType limitType, long limit, String where)
        throws DBException
    {
        // _rangeWhere fills this list, and its order must match the order of the ? placeholders in
        // the WHERE clause.
        List<Object> args = new ArrayList<Object>();
        String sql = "SELECT COUNT(*) FROM " + EventData.TABLE_NAME() +
            EventData._rangeWhere(accountID, deviceID, startTime, endTime, statusCodes, validGPS, args);
        long count = 0L;
        DBConnection dbc = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            dbc = DBConnection.getDefaultConnection();
            stmt = dbc.prepare(sql, args);
            rs = stmt.executeQuery();
            // A query that returns no row counts as 0.
            count = rs.next()? rs.getLong(1) : 0L;
        } catch (SQLException sqe) {
            throw new DBException("EventData range count", sqe);
        } finally {
            // Runs on both success and failure, so the connection, statement and result set are
            // always released.
            DBConnection.release(dbc, stmt, rs);
        }
        // For example, 250 matches with limit 100 give 100, and limit 0 gives 250. The first or
        // last 100 of 250 events are still 100, so limitType cannot change the result.
        return ((limit > 0L) && (count > limit))? limit : count;
    }

    /* " WHERE ..." of the range, its values (JDBC parameters) added to 'args' */
    private static String _rangeWhere(String accountID, String deviceID, long startTime, long endTime,
        int statusCodes[], boolean validGPS, List<Object> args)
    {
        // Account and device are always constrained. Their values are trimmed and lowercased to
        // match the lowercased keys that Key writes.
        StringBuffer w = new StringBuffer(" WHERE " + FLD_accountID + "=? AND " + FLD_deviceID + "=?");
        args.add(StringTools.trim(accountID).toLowerCase());
        args.add(StringTools.trim(deviceID).toLowerCase());
        // A negative bound adds no condition. For example, start 100 with end -1 produces only
        // "timestamp>=?" and one extra parameter.
        if (startTime >= 0L) {
            w.append(" AND " + FLD_timestamp + ">=?");
            args.add(startTime);
        }
        if (endTime >= 0L) {
            w.append(" AND " + FLD_timestamp + "<=?");
            args.add(endTime);
        }
        if ((statusCodes != null) && (statusCodes.length > 0)) {
            w.append(" AND " + FLD_statusCode + " IN (");
            for (int i = 0; i < statusCodes.length; i++) {
                w.append((i > 0)? ",?" : "?");
                // Each code is added as a long parameter, one per ? in the IN list. An empty array
                // adds no status filter.
                args.add((long)statusCodes[i]);
            }
            w.append(")");
        }
        if (validGPS) {
            // This is literal SQL with no parameter. It drops only rows where both coordinates are
            // zero, so a point with just one zero coordinate still passes.
            w.append(" AND (" + FLD_latitude + "!=0 OR " + FLD_longitude + "!=0)");
        }
        return w.toString();
    }

    /* events in the range, ordered by time, at most 'limit' (all if <= 0) */
    private static EventData[] _getRangeEvents(String accountID, String deviceID, long startTime, long endTime,
        int statusCodes[], boolean validGPS, boolean ascending, long limit)
        throws DBException
    {
        List<EventData> list = new ArrayList<EventData>();
        // Blank IDs return an empty array without querying, so callers never get null.
        if (StringTools.isBlank(accountID) || StringTools.isBlank(deviceID)) {
            return new EventData[0];
        }
        List<Object> args = new ArrayList<Object>();
        String order = ascending? " ASC" : " DESC";
        String sql = "SELECT * FROM " + EventData.TABLE_NAME() +
            EventData._rangeWhere(accountID, deviceID, startTime, endTime, statusCodes, validGPS, args) +
            " ORDER BY " + FLD_timestamp + order + "," + FLD_statusCode + order;
        if (limit > 0L) {
            // LIMIT follows ORDER BY, and its value is added to args last to match the final
            // placeholder.
            sql += " LIMIT ?";
            args.add(limit);
        }
        DBConnection dbc = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            dbc = DBConnection.getDefaultConnection();
            stmt = dbc.prepare(sql, args);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The key is rebuilt from the row's key columns before setAllFieldValues loads
                // every column into the new record.
                EventData.Key key = new EventData.Key(rs.getString(FLD_accountID), rs.getString(FLD_deviceID),
                    rs.getLong(FLD_timestamp), rs.getInt(FLD_statusCode));
                EventData ev = new EventData(key);
                ev.setAllFieldValues(rs);
                list.add(ev);
            }
        } catch (SQLException sqe) {
            throw new DBException("EventData range", sqe);
        } finally {
            DBConnection.release(dbc, stmt, rs);
        }
        return list.toArray(new EventData[list.size()]);
    }

    // ------------------------------------------------------------------------

    public static EventData getEventData(String accountID, String deviceID, long timestamp, int statusCode)
        throws DBException
    {
        EventData.Key key = new EventData.Key(accountID, deviceID, timestamp, statusCode);
        // The existence check makes a missing event return null rather than an empty record.
        return key.exists()? key.getDBRecord(true) : null;
    }

    // ------------------------------------------------------------------------
    // ${key} notification template variables

    /* "yyyy/MM/dd HH:mm:ss zzz" style text of the time, in the account's formats and time zone */
    public static String formatDateTime(Account acct, long timestamp)
    {
        // With no account, the label's default formats and GMT are used. A blank format falls back
        // to "yyyy/MM/dd" or "HH:mm:ss".
        String df = (acct != null)? acct.getDateFormat() : BasicPrivateLabel.getDefaultDateFormat();
        String tf = (acct != null)? acct.getTimeFormat() : BasicPrivateLabel.getDefaultTimeFormat();
        SimpleDateFormat sdf = new SimpleDateFormat(StringTools.blankDefault(df, "yyyy/MM/dd") + " " + StringTools.blankDefault(tf, "HH:mm:ss") + " zzz");
        sdf.setTimeZone(DateTime.getTimeZone((acct != null)? acct.getTimeZone() : "GMT"));
        // The timestamp is in seconds and is converted to milliseconds for Date. The formatter is
        // built fresh on each call.
        return sdf.format(new Date(timestamp * 1000L));
    }

    /**
     * Eight 45-degree sectors, clockwise from north.
     */
    private static final String COMPASS[] = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

    /**
    *** Value of a ${key} template variable (accountid, account, deviceid, device, datetime,
    *** statuscode, status, geopoint, speed, direction, altitude, odometer, or a field name of this
    *** event), else the device's/account's value, else null.
    **/
    public String getKeyFieldValue(String key, String arg, BasicPrivateLabel bpl)
    {
        if (StringTools.isBlank(key)) {
            return null;
        }
        // The built-in keys are matched case-insensitively. Column names below are matched against
        // the key as given.
        String k = key.toLowerCase(Locale.ROOT);
        if (k.equals("datetime")) {
            return EventData.formatDateTime(this.getAccount(), this.getTimestamp());
        } else
        if (k.equals("statuscode")) {
            return StatusCodes.GetHex(this.getStatusCode());
        } else
        if (k.equals("status")) {
            return this.getStatusCodeDescription(bpl);
        } else
        if (k.equals("geopoint")) {
            return this.getGeoPoint().toString();
        } else
        if (k.equals("speed")) {
            return StringTools.format(this.getSpeedKPH(), "0.0") + " km/h";
        } else
        if (k.equals("direction")) {
            double h = this.getHeading();
            // The heading is first normalized to 0..360. For example, 100 gives 2.22, which rounds
            // to 2 ("E"); -30 becomes 330, which gives 7 ("NW"); 350 rounds to 8, which wraps to 0
            // ("N"). At zero speed the result is "".
            return (this.getSpeedKPH() > 0.0)? COMPASS[(int)Math.round((((h % 360.0) + 360.0) % 360.0) / 45.0) % 8] : "";
        } else
        if (k.equals("altitude")) {
            return StringTools.format(this.getAltitude(), "0") + " m";
        } else
        if (k.equals("odometer")) {
            return StringTools.format(this.getOdometerKM(), "0.0") + " km";
        } else
        if (EventData.getFactory().hasField(key)) {
            Object v = this.getFieldValue(key);
            // A known column with a null value gives "", while an unknown key falls through to the
            // device and account.
            return (v != null)? v.toString() : "";
        }
        // When a device is attached it alone answers, and the account is consulted only when there
        // is no device.
        Device dev = this.getDevice();
        if (dev != null) {
            return dev.getKeyFieldValue(key, arg, bpl);
        }
        Account acct = this.getAccount();
        return (acct != null)? acct.getKeyFieldValue(key, arg, bpl) : null;
    }

    // ------------------------------------------------------------------------

    public static class Key
        extends DeviceRecord.DeviceKey<EventData>
    {
        public Key()
        {
            super();
        }
        public Key(String accountID, String deviceID, long timestamp, int statusCode)
        {
            // A null ID is stored as "", and other IDs are lowercased so keys match the values
            // _rangeWhere queries with.
            super.setKeyValue(FLD_accountID , (accountID != null)? accountID.toLowerCase() : "");
            super.setKeyValue(FLD_deviceID  , (deviceID  != null)? deviceID.toLowerCase()  : "");
            super.setKeyValue(FLD_timestamp , timestamp);
            super.setKeyValue(FLD_statusCode, statusCode);
        }
        public DBFactory<EventData> getFactory()
        {
            return EventData.getFactory();
        }
    }

}
