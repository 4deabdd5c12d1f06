/*
 * Defines the device table and the path every new event takes. insertEventData saves the event,
 * copies its location, odometer, ignition and fuel readings into this device, lets the installed
 * FuelManager and RuleFactory react, and then writes every device field marked as changed in one
 * update. Rule actions join that final write by marking fields through addOtherChangedFieldNames
 * instead of saving them at once, unless they ask for a direct update. The rule and fuel hooks are
 * static, so every device in the process shares them. The remaining members read stored state for
 * rules and templates: parking, ignition, maintenance intervals, reminders, working hours and
 * template variables.
 */
package org.valletia.db.tables;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.valletia.db.BasicPrivateLabel;
import org.valletia.db.DeviceRecord;
import org.valletia.db.FuelManager;
import org.valletia.db.RuleFactory;
import org.valletia.db.StatusCodes;
import org.valletia.dbtools.DBConnection;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBProvider;
import org.valletia.util.DateTime;
import org.valletia.util.GeoPoint;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.StringTools;

/**
*** <code>Device</code> table definition.
*** One record per tracked device, holding its notification settings and its last known state.
*** New events reach the rules engine through <code>insertEventData</code>.
**/

public class Device
    extends DeviceRecord<Device>
{

    // ------------------------------------------------------------------------

    public static final String _TABLE_NAME              = "Device";
    public static String TABLE_NAME() { return DBProvider._translateTableName(_TABLE_NAME); }

    /* field names */
    public static final String FLD_vehicleID            = "vehicleID";
    public static final String FLD_lastVehicleID        = "lastVehicleID";
    public static final String FLD_equipmentType        = "equipmentType";
    public static final String FLD_equipmentStatus      = "equipmentStatus";
    public static final String FLD_deviceCode           = "deviceCode";       // device command server name
    public static final String FLD_pushpinID            = "pushpinID";
    public static final String FLD_thermalProfile       = "thermalProfile";
    public static final String FLD_hoursOfOperation     = "hoursOfOperation"; // WorkHours spec
    public static final String FLD_jobNumber            = "jobNumber";
    public static final String FLD_notifyEmail          = "notifyEmail";
    public static final String FLD_notifySelector       = "notifySelector";
    public static final String FLD_notifyAction         = "notifyAction";
    public static final String FLD_notifyDescription    = "notifyDescription";
    public static final String FLD_notifySubject        = "notifySubject";
    public static final String FLD_notifyText           = "notifyText";
    public static final String FLD_notifyUseWrapper     = "notifyUseWrapper";
    public static final String FLD_notifyPriority       = "notifyPriority";
    public static final String FLD_lastNotifyTime       = "lastNotifyTime";
    public static final String FLD_lastNotifyCode       = "lastNotifyCode";
    public static final String FLD_lastNotifyRule       = "lastNotifyRule";
    public static final String FLD_activeCorridor       = "activeCorridor";
    public static final String FLD_speedLimitKPH        = "speedLimitKPH";
    public static final String FLD_lastValidLatitude    = "lastValidLatitude";
    public static final String FLD_lastValidLongitude   = "lastValidLongitude";
    public static final String FLD_lastGPSTimestamp     = "lastGPSTimestamp";
    public static final String FLD_lastOdometerKM       = "lastOdometerKM";
    public static final String FLD_odometerOffsetKM     = "odometerOffsetKM";
    public static final String FLD_lastEngineHours      = "lastEngineHours";
    public static final String FLD_engineHoursOffset    = "engineHoursOffset";
    public static final String FLD_lastFuelLevel        = "lastFuelLevel";
    public static final String FLD_lastOilLevel         = "lastOilLevel";
    public static final String FLD_lastInputState       = "lastInputState";
    public static final String FLD_lastIgnitionOnTime   = "lastIgnitionOnTime";
    public static final String FLD_lastIgnitionOffTime  = "lastIgnitionOffTime";
    public static final String FLD_lastStartTime        = "lastStartTime";
    public static final String FLD_lastStopTime         = "lastStopTime";
    public static final String FLD_lastTotalConnectTime = "lastTotalConnectTime";
    public static final String FLD_totalPingCount       = "totalPingCount";
    /**
     * These are indexed names: appending 0 or 1 gives the columns declared in FieldInfo. Only
     * indexes below getPeriodicMaintOdometerCount or getPeriodicMaintEngHoursCount are declared.
     */
    public static final String FLD_maintIntervalKM_     = "maintIntervalKM";  // + index
    public static final String FLD_maintOdometerKM_     = "maintOdometerKM";  // + index
    public static final String FLD_maintIntervalHR_     = "maintIntervalHR";  // + index
    public static final String FLD_maintEngHoursHR_     = "maintEngHoursHR";  // + index
    public static final String FLD_reminderInterval     = "reminderInterval"; // seconds
    public static final String FLD_reminderTime         = "reminderTime";
    public static final String FLD_reminderMessage      = "reminderMessage";
    public static final String FLD_parkedLatitude       = "parkedLatitude";
    public static final String FLD_parkedLongitude      = "parkedLongitude";
    public static final String FLD_parkedRadius         = "parkedRadius";     // meters

    /**
     * Account ID and device ID come first and together form the primary key.
     */
    private static DBField FieldInfo[] = {
        newField_accountID(true),
        newField_deviceID(true),
        newField_isActive(),
        newField_description(),
        newField_displayName(),
        new DBField(FLD_vehicleID           , String.class , DBField.TYPE_STRING(24) , "Vehicle ID"                , "edit=2"),
        new DBField(FLD_lastVehicleID       , String.class , DBField.TYPE_STRING(24) , "Last Vehicle ID"           , ""),
        new DBField(FLD_equipmentType       , String.class , DBField.TYPE_STRING(40) , "Equipment Type"            , "edit=2"),
        new DBField(FLD_equipmentStatus     , Long.TYPE    , DBField.TYPE_UINT32     , "Equipment Status"          , "edit=2"),
        new DBField(FLD_deviceCode          , String.class , DBField.TYPE_STRING(24) , "Server ID"                 , "edit=2"),
        new DBField(FLD_pushpinID           , String.class , DBField.TYPE_STRING(32) , "Pushpin ID"                , "edit=2"),
        new DBField(FLD_thermalProfile      , String.class , DBField.TYPE_STRING(128), "Thermal Profile"           , "edit=2"),
        new DBField(FLD_hoursOfOperation    , String.class , DBField.TYPE_STRING(128), "Hours of Operation"        , "edit=2"),
        new DBField(FLD_jobNumber           , String.class , DBField.TYPE_STRING(32) , "Job Number"                , "edit=2"),
        new DBField(FLD_notifyEmail         , String.class , DBField.TYPE_EMAIL_LIST(), "Notification EMail Address", "edit=2"),
        new DBField(FLD_notifySelector      , String.class , DBField.TYPE_TEXT       , "Notification Selector"     , "edit=2 editor=ruleSelector"),
        new DBField(FLD_notifyAction        , Integer.TYPE , DBField.TYPE_UINT32     , "Notification Action"       , "edit=2 format=X2"),
        new DBField(FLD_notifyDescription   , String.class , DBField.TYPE_STRING(64) , "Notification Description"  , "edit=2 utf8=true"),
        new DBField(FLD_notifySubject       , String.class , DBField.TYPE_TEXT       , "Notification Subject"      , "edit=2 utf8=true"),
        new DBField(FLD_notifyText          , String.class , DBField.TYPE_TEXT       , "Notification Message"      , "edit=2 editor=textArea utf8=true"),
        new DBField(FLD_notifyUseWrapper    , Boolean.TYPE , DBField.TYPE_BOOLEAN    , "Notification Use Wrapper"  , "edit=2"),
        new DBField(FLD_notifyPriority      , Integer.TYPE , "UINT16"                , "Notification Priority"     , "edit=2"),
        new DBField(FLD_lastNotifyTime      , Long.TYPE    , DBField.TYPE_UINT32     , "Last Notify Time"          , "format=time"),
        new DBField(FLD_lastNotifyCode      , Integer.TYPE , DBField.TYPE_UINT32     , "Last Notify Status Code"   , "format=X2"),
        new DBField(FLD_lastNotifyRule      , String.class , DBField.TYPE_RULE_ID()  , "Last Notify Rule ID"       , ""),
        new DBField(FLD_activeCorridor      , String.class , DBField.TYPE_CORR_ID()  , "Active GeoCorridor"        , "edit=2"),
        new DBField(FLD_speedLimitKPH       , Double.TYPE  , DBField.TYPE_DOUBLE     , "Speed Limit KPH"           , "edit=2 format=#0.0"),
        new DBField(FLD_lastValidLatitude   , Double.TYPE  , DBField.TYPE_DOUBLE     , "Last Valid Latitude"       , "format=#0.00000"),
        new DBField(FLD_lastValidLongitude  , Double.TYPE  , DBField.TYPE_DOUBLE     , "Last Valid Longitude"      , "format=#0.00000"),
        new DBField(FLD_lastGPSTimestamp    , Long.TYPE    , DBField.TYPE_UINT32     , "Last Valid GPS Timestamp"  , "format=time"),
        new DBField(FLD_lastOdometerKM      , Double.TYPE  , DBField.TYPE_DOUBLE     , "Last Odometer KM"          , "format=#0.0 units=distance"),
        new DBField(FLD_odometerOffsetKM    , Double.TYPE  , DBField.TYPE_DOUBLE     , "Odometer Offset KM"        , "edit=2 format=#0.0 units=distance"),
        new DBField(FLD_lastEngineHours     , Double.TYPE  , DBField.TYPE_DOUBLE     , "Last Engine Hours"         , "format=#0.0"),
        new DBField(FLD_engineHoursOffset   , Double.TYPE  , DBField.TYPE_DOUBLE     , "Engine Hours Offset"       , "edit=2 format=#0.0"),
        new DBField(FLD_lastFuelLevel       , Double.TYPE  , DBField.TYPE_DOUBLE     , "Last Fuel Level"           , "format=#0.00"),
        new DBField(FLD_lastOilLevel        , Double.TYPE  , DBField.TYPE_DOUBLE     , "Last Oil Level"            , "format=#0.00"),
        new DBField(FLD_lastInputState      , Long.TYPE    , DBField.TYPE_UINT32     , "Last Input State"          , "format=X4"),
        new DBField(FLD_lastIgnitionOnTime  , Long.TYPE    , DBField.TYPE_UINT32     , "Last Ignition On Time"     , "format=time"),
        new DBField(FLD_lastIgnitionOffTime , Long.TYPE    , DBField.TYPE_UINT32     , "Last Ignition Off Time"    , "format=time"),
        new DBField(FLD_lastStartTime       , Long.TYPE    , DBField.TYPE_UINT32     , "Last Start Time"           , "format=time"),
        new DBField(FLD_lastStopTime        , Long.TYPE    , DBField.TYPE_UINT32     , "Last Stop Time"            , "format=time"),
        new DBField(FLD_lastTotalConnectTime, Long.TYPE    , DBField.TYPE_UINT32     , "Last Total Connect Time"   , "format=time"),
        new DBField(FLD_totalPingCount      , Integer.TYPE , "UINT16"                , "Total 'Ping' Count"        , ""),
        new DBField(FLD_maintIntervalKM_+"0", Double.TYPE  , DBField.TYPE_DOUBLE     , "Maint Interval KM #0"      , "edit=2 format=#0.0"),
        new DBField(FLD_maintOdometerKM_+"0", Double.TYPE  , DBField.TYPE_DOUBLE     , "Maint Odometer KM #0"      , "edit=2 format=#0.0"),
        new DBField(FLD_maintIntervalKM_+"1", Double.TYPE  , DBField.TYPE_DOUBLE     , "Maint Interval KM #1"      , "edit=2 format=#0.0"),
        new DBField(FLD_maintOdometerKM_+"1", Double.TYPE  , DBField.TYPE_DOUBLE     , "Maint Odometer KM #1"      , "edit=2 format=#0.0"),
        new DBField(FLD_maintIntervalHR_+"0", Double.TYPE  , DBField.TYPE_DOUBLE     , "Maint Interval Hours #0"   , "edit=2 format=#0.0"),
        new DBField(FLD_maintEngHoursHR_+"0", Double.TYPE  , DBField.TYPE_DOUBLE     , "Maint Engine Hours #0"     , "edit=2 format=#0.0"),
        new DBField(FLD_reminderInterval    , Long.TYPE    , DBField.TYPE_UINT32     , "Reminder Interval"         , "edit=2"),
        new DBField(FLD_reminderTime        , Long.TYPE    , DBField.TYPE_UINT32     , "Reminder Start Time"       , "format=time"),
        new DBField(FLD_reminderMessage     , String.class , DBField.TYPE_STRING(128), "Reminder Message"          , "edit=2 utf8=true"),
        new DBField(FLD_parkedLatitude      , Double.TYPE  , DBField.TYPE_DOUBLE     , "Parked Latitude"           , "format=#0.00000"),
        new DBField(FLD_parkedLongitude     , Double.TYPE  , DBField.TYPE_DOUBLE     , "Parked Longitude"          , "format=#0.00000"),
        new DBField(FLD_parkedRadius        , Double.TYPE  , DBField.TYPE_DOUBLE     , "Parked Radius Meters"      , "format=#0"),
        newField_lastUpdateTime(),
        newField_lastUpdateUser(true),
        newField_creationTime(),
    };

    /* factory constructor */
    private static DBFactory<Device> factory = null;
    public static DBFactory<Device> getFactory()
    {
        // Created on the first call and reused afterwards. Account is registered as the parent
        // table only once, when the factory is built.
        if (factory == null) {
            factory = DBFactory.createDBFactory(
                TABLE_NAME(),
                FieldInfo,
                DBFactory.KeyType.PRIMARY,
                Device.class,
                Device.Key.class,
                true/*editable*/, true/*viewable*/);
            factory.addParentTable(Account.TABLE_NAME());
        }
        return factory;
    }

    /* Bean instance */
    public Device()
    {
        super();
    }

    /* database record */
    public Device(Device.Key key)
    {
        super(key);
    }

    // ------------------------------------------------------------------------

    public void setCreationDefaultValues()
    {
        this.setIsActive(true);
        super.setRuntimeDefaultValues();
    }

    public String toString()
    {
        // Shown as account/device, e.g. 'fleet1/truck7'.
        return this.getAccountID() + "/" + this.getDeviceID();
    }

    // ------------------------------------------------------------------------
    // the rules engine and the fuel manager installed by the host

    private static RuleFactory ruleFactory = null;
    /**
     * Both hooks are static and shared by every Device. Either may stay null, and insertEventData
     * then skips that step.
     */
    private static FuelManager fuelManager = null;

    public static void setRuleFactory(RuleFactory rf)
    {
        Device.ruleFactory = rf;
    }
    public static RuleFactory getRuleFactory()
    {
        return Device.ruleFactory;
    }

    public static void setFuelManager(FuelManager fm)
    {
        Device.fuelManager = fm;
    }

    /**
    *** Saves a new event of this device, updates the device's last known state from it, then
    *** hands it to the installed FuelManager and to the installed RuleFactory.
    *** (A rule's 'addEvent' action inserts a synthesized copy here; a synthesized event adds no
    *** further events, so this cannot loop.)
    *** @param ev  The new event
    *** @return True if the event was saved
    **/
    public boolean insertEventData(EventData ev)
    {
        // A null event is reported as not saved and changes nothing.
        if (ev == null) {
            return false;
        }
        // Account and device are attached before saving, so the stored event and every later step
        // hold the owning records.
        ev.setAccount(this.getAccount());
        ev.setDevice(this);

        /* save the event */
        try {
            // The event is saved before any device state changes. If saving fails, the method
            // returns false before the device state, fuel and rules steps run.
            ev.save();
        } catch (DBException dbe) {
            Print.logError("Unable to insert EventData: " + ev + " - " + dbe);
            return false;
        }

        /* last known state */
        long ts = ev.getTimestamp();
        // Only a timestamp newer than or equal to the stored one overwrites the last valid fix, so
        // a late-arriving older event cannot move the device back. Example: stored 1000, event at
        // 990 with valid GPS leaves the location unchanged.
        if (ev.isValidGeoPoint() && (ts >= this.getFieldValue(FLD_lastGPSTimestamp, 0L))) {
            this.setFieldValue(FLD_lastValidLatitude , ev.getLatitude());
            this.setFieldValue(FLD_lastValidLongitude, ev.getLongitude());
            this.setFieldValue(FLD_lastGPSTimestamp  , ts);
            // Marking only records the names; the write happens in updateOtherChangedEventFields
            // at the end.
            this.addOtherChangedFieldNames(new String[] { FLD_lastValidLatitude, FLD_lastValidLongitude, FLD_lastGPSTimestamp });
        }
        // Readings of 0 or less are ignored, so the last positive odometer is kept.
        if (ev.getOdometerKM() > 0.0) {
            this.setFieldValue(FLD_lastOdometerKM, ev.getOdometerKM());
            this.addOtherChangedFieldNames(new String[] { FLD_lastOdometerKM });
        }
        int sc = ev.getStatusCode();
        // The ignition times stored here are what getCurrentIgnitionState and
        // getIgnitionStateAsOfEvent compare.
        if (sc == StatusCodes.STATUS_IGNITION_ON) { // ignition on
            this.setFieldValue(FLD_lastIgnitionOnTime, ts);
            this.addOtherChangedFieldNames(new String[] { FLD_lastIgnitionOnTime });
        } else
        if (sc == StatusCodes.STATUS_IGNITION_OFF) { // ignition off
            this.setFieldValue(FLD_lastIgnitionOffTime, ts);
            this.addOtherChangedFieldNames(new String[] { FLD_lastIgnitionOffTime });
        }

        /* fuel level changes (measured from the last fuel level, which then advances) */
        if (Device.fuelManager != null) {
            // The fuel manager runs while lastFuelLevel still holds the previous reading, which is
            // overwritten just below.
            Device.fuelManager.insertFuelLevelChange(ev);
        }
        double fuel = ev.getFuelLevel(true);
        // Levels of 0 or less do not replace the stored level.
        if (fuel > 0.0) {
            this.setLastFuelLevel(fuel);
            this.addOtherChangedFieldNames(new String[] { FLD_lastFuelLevel });
        }

        /* rules */
        if (Device.ruleFactory != null) {
            // Rules run after the device state above has been set, so they see this event's
            // location, odometer and ignition time. Fields their actions mark are saved by the
            // single update below, together with the ones marked here.
            Device.ruleFactory.executeRules(ev);
        }

        /* save the changed device state */
        try {
            // A failed device update is only logged. The event is already stored, so the method
            // still returns true, and the marked fields stay pending for a later update.
            this.updateOtherChangedEventFields();
        } catch (DBException dbe) {
            Print.logError("Unable to update Device: " + this + " - " + dbe);
        }
        return true;

    }

    // ------------------------------------------------------------------------
    // fields changed by an event or a rule action, saved together by updateOtherChangedEventFields

    private Set<String> otherChangedFieldNames = new LinkedHashSet<String>();

    /**
     * The set keeps first-insertion order and ignores duplicates, so a field marked twice is
     * written once. A null array is ignored.
     */
    public void addOtherChangedFieldNames(String[] fields)
    {
        if (fields != null) {
            for (String f : fields) {
                this.otherChangedFieldNames.add(f);
            }
        }
    }

    public void updateOtherChangedEventFields()
        throws DBException
    {
        // Nothing is written when no field is marked. The set is cleared only after update
        // returns, so a thrown DBException leaves every name marked for the next call.
        if (!this.otherChangedFieldNames.isEmpty()) {
            String f[] = this.otherChangedFieldNames.toArray(new String[this.otherChangedFieldNames.size()]);
            this.update(f);
            this.otherChangedFieldNames.clear();
        }
    }

    // ------------------------------------------------------------------------
    // notification settings

    public String getNotifyEmail()
    {
        return StringTools.trim(this.getFieldValue(FLD_notifyEmail, ""));
    }

    /**
    *** Notification addresses of this device, with the account's addresses if 'inclAccount'.
    *** ('inclImei': the device has no IMEI-addressed recipients of its own, so it changes nothing.)
    **/
    public String getNotifyEmail(boolean inclAccount, boolean inclImei)
    {
        String email = this.getNotifyEmail();
        if (inclAccount) {
            Account acct = this.getAccount();
            String ae = (acct != null)? acct.getNotifyEmail() : "";
            if (!StringTools.isBlank(ae)) {
                email = StringTools.isBlank(email)? ae : (email + "," + ae);
            }
        }
        return email;
    }

    public void setNotifyEmail(String v)
    {
        this.setFieldValue(FLD_notifyEmail, StringTools.trim(v));
    }

    public String getNotifySelector()
    {
        return StringTools.trim(this.getFieldValue(FLD_notifySelector, ""));
    }

    public int getNotifyAction()
    {
        return this.getFieldValue(FLD_notifyAction, 0);
    }

    public int getNotifyPriority()
    {
        return this.getFieldValue(FLD_notifyPriority, 0);
    }

    public String getNotifyDescription()
    {
        return StringTools.trim(this.getFieldValue(FLD_notifyDescription, ""));
    }

    public String getNotifySubject()
    {
        return StringTools.trim(this.getFieldValue(FLD_notifySubject, ""));
    }

    public String getNotifyText()
    {
        return StringTools.trim(this.getFieldValue(FLD_notifyText, ""));
    }

    public boolean getNotifyUseWrapper()
    {
        Boolean v = (Boolean)this.getFieldValue(FLD_notifyUseWrapper);
        // Unlike the account's SMS flag, a null value here defaults to true.
        return (v != null)? v.booleanValue() : true;
    }

    public long getLastNotifyTime()
    {
        return this.getFieldValue(FLD_lastNotifyTime, 0L);
    }

    /* last notification: time/code of the event, and the rule */
    public void setLastNotifyEvent(EventData ev, String ruleID, boolean update)
        throws DBException
    {
        if (ev == null) {
            // Without an event, the current time is recorded with status code 0.
            this.setLastNotifyEvent(DateTime.getCurrentTimeSec(), ruleID, update);
        } else {
            this._setLastNotify(ev.getTimestamp(), ev.getStatusCode(), ruleID, update);
        }
    }

    public void setLastNotifyEvent(long timestamp, String ruleID, boolean update)
        throws DBException
    {
        // Timestamp-only notifications always record status code 0.
        this._setLastNotify(timestamp, 0, ruleID, update);
    }

    private void _setLastNotify(long timestamp, int statusCode, String ruleID, boolean update)
        throws DBException
    {
        this.setFieldValue(FLD_lastNotifyTime, timestamp);
        this.setFieldValue(FLD_lastNotifyCode, statusCode);
        this.setFieldValue(FLD_lastNotifyRule, StringTools.trim(ruleID));
        String f[] = new String[] { FLD_lastNotifyTime, FLD_lastNotifyCode, FLD_lastNotifyRule };
        // With update true, the three fields are written now. Otherwise they are marked and saved
        // by the next updateOtherChangedEventFields, such as the one that ends insertEventData.
        if (update) {
            this.update(f);
        } else {
            this.addOtherChangedFieldNames(f);
        }
    }

    /* true if a device (of the account, or of any account if null) was notified at/after timeSec */
    protected static boolean hasDeviceLastNotifySince(String accountID, long timeSec)
        throws DBException
    {
        // With an account ID the query has two placeholders, time then account. Without one only
        // the time placeholder remains, which matches the one-element value list below.
        String sql = "SELECT COUNT(*) FROM " + Device.TABLE_NAME() + " WHERE " + FLD_lastNotifyTime + ">=?" +
            ((accountID != null)? (" AND " + FLD_accountID + "=?") : "");
        DBConnection dbc = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            dbc = DBConnection.getDefaultConnection();
            stmt = dbc.prepare(sql, (accountID != null)? java.util.Arrays.asList(timeSec, accountID) : java.util.Arrays.asList(timeSec));
            rs = stmt.executeQuery();
            // True when the count is at least 1. A result with no row counts as false.
            return rs.next() && (rs.getLong(1) > 0L);
        } catch (SQLException sqe) {
            // SQL failures reach callers as DBException, the only checked exception this method
            // declares.
            throw new DBException("Device last-notify count", sqe);
        } finally {
            // Runs on every path, including the return above and the wrapped exception.
            DBConnection.release(dbc, stmt, rs);
        }
    }

    // ------------------------------------------------------------------------
    // state set by the host and by rule actions

    public long getLastStartTime()
    {
        return this.getFieldValue(FLD_lastStartTime, 0L);
    }
    public void setLastStartTime(long ts)
    {
        this.setFieldValue(FLD_lastStartTime, ts);
    }

    public long getLastStopTime()
    {
        return this.getFieldValue(FLD_lastStopTime, 0L);
    }
    public void setLastStopTime(long ts)
    {
        this.setFieldValue(FLD_lastStopTime, ts);
    }

    public double getLastFuelLevel()
    {
        return this.getFieldValue(FLD_lastFuelLevel, 0.0);
    }
    public void setLastFuelLevel(double v)
    {
        this.setFieldValue(FLD_lastFuelLevel, v);
    }

    public double getLastOilLevel()
    {
        return this.getFieldValue(FLD_lastOilLevel, 0.0);
    }

    public String getActiveCorridor()
    {
        return StringTools.trim(this.getFieldValue(FLD_activeCorridor, ""));
    }
    public void setActiveCorridor(String id)
    {
        this.setFieldValue(FLD_activeCorridor, StringTools.trim(id));
    }

    public int getTotalPingCount()
    {
        return this.getFieldValue(FLD_totalPingCount, 0);
    }
    public void setTotalPingCount(int count)
    {
        this.setFieldValue(FLD_totalPingCount, (count >= 0)? count : 0);
    }

    public long getLastTotalConnectTime()
    {
        return this.getFieldValue(FLD_lastTotalConnectTime, 0L);
    }

    public long getLastInputState()
    {
        return this.getFieldValue(FLD_lastInputState, 0L);
    }

    // ------------------------------------------------------------------------
    // location

    public boolean hasLastValidLocation()
    {
        return GeoPoint.isValid(this.getFieldValue(FLD_lastValidLatitude, 0.0), this.getFieldValue(FLD_lastValidLongitude, 0.0));
    }

    /* last valid location (INVALID_GEOPOINT if none) */
    public GeoPoint getLastValidLocation()
    {
        if (this.hasLastValidLocation()) {
            return new GeoPoint(this.getFieldValue(FLD_lastValidLatitude, 0.0), this.getFieldValue(FLD_lastValidLongitude, 0.0));
        }
        return GeoPoint.INVALID_GEOPOINT;
    }

    /* last valid location, else (if 'tryLastEvent') the location of the last event with valid GPS */
    public GeoPoint getLastValidLocation(boolean tryLastEvent)
        throws DBException
    {
        // The event lookup runs only when no stored fix is valid and the caller allows the lookup.
        if (this.hasLastValidLocation() || !tryLastEvent) {
            return this.getLastValidLocation();
        }
        EventData ev = EventData.getPreviousEventData(this.getAccountID(), this.getDeviceID(), -1L, null, true);
        // When no such event is found, the result is INVALID_GEOPOINT, the same as for the
        // stored-fix case.
        return (ev != null)? ev.getGeoPoint() : GeoPoint.INVALID_GEOPOINT;
    }

    /* park: point and radius (meters); a null point clears the park */
    public void setParkedLocation(GeoPoint gp, double radiusM, boolean update)
        throws DBException
    {
        // An invalid point or a radius of 0 or less clears the park by zeroing all three fields.
        // For example, setParkedLocation(null, 200, true) clears it.
        boolean park = GeoPoint.isValid(gp) && (radiusM > 0.0);
        this.setFieldValue(FLD_parkedLatitude , park? gp.getLatitude()  : 0.0);
        this.setFieldValue(FLD_parkedLongitude, park? gp.getLongitude() : 0.0);
        this.setFieldValue(FLD_parkedRadius   , park? radiusM           : 0.0);
        String f[] = new String[] { FLD_parkedLatitude, FLD_parkedLongitude, FLD_parkedRadius };
        if (update) {
            this.update(f);
        } else {
            this.addOtherChangedFieldNames(f);
        }
    }

    public boolean isParked()
    {
        // Parking needs both a positive radius and a valid stored point.
        return (this.getFieldValue(FLD_parkedRadius, 0.0) > 0.0) &&
            GeoPoint.isValid(this.getFieldValue(FLD_parkedLatitude, 0.0), this.getFieldValue(FLD_parkedLongitude, 0.0));
    }

    /* true if parked and the point lies outside the parked radius */
    public boolean isParkedViolation(GeoPoint gp)
    {
        if (!this.isParked() || !GeoPoint.isValid(gp)) {
            return false;
        }
        GeoPoint park = new GeoPoint(this.getFieldValue(FLD_parkedLatitude, 0.0), this.getFieldValue(FLD_parkedLongitude, 0.0));
        // Kilometres are converted to meters before the comparison. With a 200 m radius, a point
        // 0.25 km away gives 250 > 200 and is a violation, while a point exactly 200 m away is
        // not.
        return ((park.kilometersToPoint(gp) * 1000.0) > this.getFieldValue(FLD_parkedRadius, 0.0));
    }

    public double getSpeedLimitKPH()
    {
        return this.getFieldValue(FLD_speedLimitKPH, 0.0);
    }

    // ------------------------------------------------------------------------
    // ignition: 1 on, 0 off, -1 unknown

    public long getLastIgnitionOnTime()
    {
        return this.getFieldValue(FLD_lastIgnitionOnTime, 0L);
    }

    public long getLastIgnitionOffTime()
    {
        return this.getFieldValue(FLD_lastIgnitionOffTime, 0L);
    }

    public int getCurrentIgnitionState()
    {
        // Uses the latest stored on and off times, whatever their age.
        return Device._ignitionState(this.getLastIgnitionOnTime(), this.getLastIgnitionOffTime());
    }

    /* ignition state at the time of the event (only on/off times not after the event count) */
    public int getIgnitionStateAsOfEvent(EventData ev)
    {
        if (ev == null) {
            return this.getCurrentIgnitionState();
        }
        int sc = ev.getStatusCode();
        // An ignition event decides the state by its own code, without looking at the stored
        // times.
        if (sc == StatusCodes.STATUS_IGNITION_ON) { return 1; }
        if (sc == StatusCodes.STATUS_IGNITION_OFF) { return 0; }
        long ts  = ev.getTimestamp();
        long on  = this.getLastIgnitionOnTime();
        long off = this.getLastIgnitionOffTime();
        // Stored times later than the event are treated as unknown (0). Example: an event at 500
        // with on 600 and off 400 gives (0, 400), so the state is 0 (off).
        return Device._ignitionState((on <= ts)? on : 0L, (off <= ts)? off : 0L);
    }

    private static int _ignitionState(long on, long off)
    {
        // Returns -1 only when neither time is known. Otherwise the later time wins, and equal
        // times, e.g. on 700 and off 700, count as off.
        if ((on <= 0L) && (off <= 0L)) {
            return -1;
        }
        return (on > off)? 1 : 0;
    }

    // ------------------------------------------------------------------------
    // odometer / engine hours and periodic maintenance

    public static int getPeriodicMaintOdometerCount()
    {
        // Matches the two odometer maintenance column pairs (#0 and #1) declared in FieldInfo.
        return 2;
    }

    public static int getPeriodicMaintEngHoursCount()
    {
        // Matches the single engine-hours column pair (#0) declared in FieldInfo.
        return 1;
    }

    public double getLastOdometerKM()
    {
        return this.getFieldValue(FLD_lastOdometerKM, 0.0);
    }

    public double getOdometerOffsetKM()
    {
        return this.getFieldValue(FLD_odometerOffsetKM, 0.0);
    }

    public double getLastEngineHours()
    {
        return this.getFieldValue(FLD_lastEngineHours, 0.0);
    }

    public double getEngineHoursOffset()
    {
        return this.getFieldValue(FLD_engineHoursOffset, 0.0);
    }

    public double getMaintIntervalKM(int ndx)
    {
        // An index outside the declared range returns 0.0 without asking for an undeclared column.
        // The three getters below follow the same rule.
        return ((ndx >= 0) && (ndx < getPeriodicMaintOdometerCount()))? this.getFieldValue(FLD_maintIntervalKM_ + ndx, 0.0) : 0.0;
    }

    /* odometer at the last maintenance */
    public double getMaintOdometerKM(int ndx)
    {
        return ((ndx >= 0) && (ndx < getPeriodicMaintOdometerCount()))? this.getFieldValue(FLD_maintOdometerKM_ + ndx, 0.0) : 0.0;
    }

    public double getMaintIntervalHR(int ndx)
    {
        return ((ndx >= 0) && (ndx < getPeriodicMaintEngHoursCount()))? this.getFieldValue(FLD_maintIntervalHR_ + ndx, 0.0) : 0.0;
    }

    /* engine hours at the last maintenance */
    public double getMaintEngHoursHR(int ndx)
    {
        return ((ndx >= 0) && (ndx < getPeriodicMaintEngHoursCount()))? this.getFieldValue(FLD_maintEngHoursHR_ + ndx, 0.0) : 0.0;
    }

    public String getMaintDescriptionKM(int ndx)
    {
        return "Maintenance #" + ndx + " every " + StringTools.format(this.getMaintIntervalKM(ndx), "0") + " km";
    }

    /* maintenance indexes found due by the rules (not stored) */
    private int maintTriggeredKM = 0;
    public void setMaintTriggeredKM(int ndx)
    {
        if ((ndx >= 0) && (ndx < getPeriodicMaintOdometerCount())) {
            // Each index is one bit: index 0 sets 0x1 and index 1 sets 0x2. Out-of-range indexes
            // are ignored, and the marks live only on this instance.
            this.maintTriggeredKM |= (1 << ndx);
        }
    }
    public boolean isMaintTriggeredKM(int ndx)
    {
        return ((ndx >= 0) && ((this.maintTriggeredKM & (1 << ndx)) != 0));
    }

    /* maintenance done: the next interval starts at the current odometer (marked for saving) */
    public void resetMaintOdometerKM(int ndx)
    {
        if ((ndx >= 0) && (ndx < getPeriodicMaintOdometerCount())) {
            // Example: with the last odometer at 12500 km, that index's maintenance odometer
            // becomes 12500. The column is marked rather than written, and the index's triggered
            // bit is cleared.
            this.setFieldValue(FLD_maintOdometerKM_ + ndx, this.getLastOdometerKM());
            this.addOtherChangedFieldNames(new String[] { FLD_maintOdometerKM_ + ndx });
            this.maintTriggeredKM &= ~(1 << ndx);
        }
    }

    // ------------------------------------------------------------------------
    // reminder

    /* true if a reminder interval is set and has elapsed since the reminder start */
    public boolean isReminderExpired(TimeZone tz)
    {
        long interval = this.getFieldValue(FLD_reminderInterval, 0L);
        // An interval of 0 or less disables the reminder. The tz argument is not used.
        if (interval <= 0L) {
            return false;
        }
        long start = this.getFieldValue(FLD_reminderTime, 0L);
        // Example: start 1000 with interval 3600 becomes due at 4600. An unset start of 0 makes
        // the reminder due once the current time reaches the interval itself.
        return (DateTime.getCurrentTimeSec() >= (start + interval));
    }

    /* restarts the reminder interval now (marked for saving) */
    public void resetReminder()
    {
        // Marked rather than written, so it is saved with the next updateOtherChangedEventFields
        // call.
        this.setFieldValue(FLD_reminderTime, DateTime.getCurrentTimeSec());
        this.addOtherChangedFieldNames(new String[] { FLD_reminderTime });
    }

    // ------------------------------------------------------------------------
    // hours of operation

    public static Device.WorkHours DefaultWorkHours = new Device.WorkHours(RTConfig.getString("Device.defaultWorkHours", "1-5 08:00-17:00"));

    public boolean hasHoursOfOperation()
    {
        // A blank spec means no hours of operation are set.
        return !StringTools.isBlank(this.getFieldValue(FLD_hoursOfOperation, ""));
    }

    public boolean isHoursOfOperation(DateTime dt, TimeZone tz)
    {
        // The stored spec is parsed again on every call. DefaultWorkHours is not used here.
        return new Device.WorkHours(this.getFieldValue(FLD_hoursOfOperation, "")).isMatch(dt, tz);
    }

    /**
    *** Working hours: "D-D HH:MM-HH:MM", days 0=Sunday .. 6=Saturday, e.g. "1-5 08:00-17:00".
    **/
    public static class WorkHours
    {
        /**
         * These values stay when the spec has fewer than two parts: days 1..5 and minutes
         * 480..1020 (08:00 to 17:00).
         */
        private int firstDay = 1, lastDay = 5;
        private int startMin = 8 * 60, stopMin = 17 * 60;
        public WorkHours(String spec)
        {
            // Spaces become commas, so '1-5 08:00-17:00' splits into '1-5' and '08:00-17:00'. The
            // first part gives the days and the last part the hours, so any middle parts are
            // ignored.
            String s[] = StringTools.split(StringTools.trim(spec).replace(' ', ','), ',');
            if (s.length >= 2) {
                String d[] = StringTools.split(s[0], '-');
                String h[] = StringTools.split(s[s.length - 1], '-');
                this.firstDay = StringTools.parseInt(d[0], this.firstDay);
                // A single day such as '3' makes both the first and last day 3, since the fallback
                // for the last day is the day just parsed.
                this.lastDay  = StringTools.parseInt(d[d.length - 1], this.firstDay);
                this.startMin = WorkHours.minutes(h[0], this.startMin);
                this.stopMin  = WorkHours.minutes(h[h.length - 1], this.stopMin);
            }
        }
        private static int minutes(String hhmm, int dft)
        {
            String t[] = StringTools.split(hhmm, ':');
            // Exactly one colon is required, otherwise the default is kept. '08:30' gives 510, '9'
            // keeps dft, and a non-numeric part counts as 0.
            return (t.length == 2)? (StringTools.parseInt(t[0], 0) * 60 + StringTools.parseInt(t[1], 0)) : dft;
        }
        public boolean isMatch(DateTime dt, TimeZone tz)
        {
            if (dt == null) {
                return false;
            }
            // A null tz falls back to the zone of the given time. Only the zone changes, not the
            // instant.
            DateTime d = new DateTime(dt.getTimeSec(), (tz != null)? tz : dt.getTimeZone());
            int dow = d.getDayOfWeek();
            int min = d.getHour24() * 60 + d.getMinute();
            // Day bounds are inclusive and the stop minute is exclusive: with 1-5 08:00-17:00,
            // Friday 16:59 matches and 17:00 does not. Ranges do not wrap, so '5-1' or
            // '22:00-06:00' match no time.
            return (dow >= this.firstDay) && (dow <= this.lastDay) && (min >= this.startMin) && (min < this.stopMin);
        }
    }

    // ------------------------------------------------------------------------
    // other attributes

    /* device command server of this device (its name), null if none */
    public Object getDCServerConfig()
    {
        String code = this.getDeviceCode();
        // Returns the server name itself, or null when it is blank.
        return !StringTools.isBlank(code)? code : null;
    }

    public String getDeviceCode()
    {
        return StringTools.trim(this.getFieldValue(FLD_deviceCode, ""));
    }

    public boolean hasJobNumber()
    {
        return !StringTools.isBlank(this.getJobNumber());
    }
    public String getJobNumber()
    {
        return StringTools.trim(this.getFieldValue(FLD_jobNumber, ""));
    }

    public String getThermalProfile()
    {
        return StringTools.trim(this.getFieldValue(FLD_thermalProfile, ""));
    }

    public boolean hasPushpinID()
    {
        return !StringTools.isBlank(this.getPushpinID());
    }
    public String getPushpinID()
    {
        return StringTools.trim(this.getFieldValue(FLD_pushpinID, ""));
    }

    public String getVehicleID()
    {
        return StringTools.trim(this.getFieldValue(FLD_vehicleID, ""));
    }

    public String getLastVehicleID()
    {
        return StringTools.trim(this.getFieldValue(FLD_lastVehicleID, ""));
    }

    public String getEquipmentType()
    {
        return StringTools.trim(this.getFieldValue(FLD_equipmentType, ""));
    }

    public long getEquipmentStatus()
    {
        return this.getFieldValue(FLD_equipmentStatus, 0L);
    }

    // ------------------------------------------------------------------------

    /* value of a ${key} notification template variable, or null if not a device/account key */
    public String getKeyFieldValue(String key, String arg, BasicPrivateLabel bpl)
    {
        if (StringTools.isBlank(key)) {
            return null;
        }
        // Only the built-in names are compared case-insensitively. The field lookup below uses the
        // key exactly as given.
        String k = key.toLowerCase(Locale.ROOT);
        if (k.equals("deviceid")) {
            return this.getDeviceID();
        } else
        if (k.equals("device")) {
            String d = this.getDescription();
            return !StringTools.isBlank(d)? d : this.getDeviceID();
        } else
        if (k.equals("geopoint")) {
            // Uses the stored last valid fix, and the string form of INVALID_GEOPOINT when there
            // is none.
            return this.getLastValidLocation().toString();
        } else
        if (Device.getFactory().hasField(key)) {
            Object v = this.getFieldValue(key);
            return (v != null)? v.toString() : "";
        }
        // Keys the device does not own go to the owning account, which returns null for keys it
        // does not know either. With no account, the result is null.
        Account acct = this.getAccount();
        return (acct != null)? acct.getKeyFieldValue(key, arg, bpl) : null;
    }

    // ------------------------------------------------------------------------

    public static boolean exists(String accountID, String deviceID)
        throws DBException
    {
        if (StringTools.isBlank(accountID) || StringTools.isBlank(deviceID)) {
            return false;
        }
        // Blank IDs are rejected before a key is built, so no lookup runs for them.
        return (new Device.Key(accountID, deviceID)).exists();
    }

    /* device record, or null if it does not exist */
    public static Device getDevice(Account account, String deviceID)
        throws DBException
    {
        return Device.getDevice(account, deviceID, false);
    }

    /**
    *** Gets the device of the account; if it does not exist, a new unsaved device when 'create',
    *** otherwise null.
    **/
    public static Device getDevice(Account account, String deviceID, boolean create)
        throws DBException
    {
        // Without an account or with a blank device ID there is nothing to look up, so the result
        // is null.
        if ((account == null) || StringTools.isBlank(deviceID)) {
            return null;
        }
        Device.Key key = new Device.Key(account.getAccountID(), deviceID);
        Device dev = null;
        if (key.exists()) {
            dev = key.getDBRecord(true);
        } else
        if (create) {
            // Only when create is true is a missing device returned, as a new unsaved record with
            // creation defaults. The caller must save it.
            dev = key.getDBRecord();
            dev.setCreationDefaultValues();
        } else {
            return null;
        }
        // The given account is attached in both the loaded and the created case, so the record
        // holds the caller's Account instance.
        dev.setAccount(account);
        return dev;
    }

    // ------------------------------------------------------------------------

    public static class Key
        extends DeviceRecord.DeviceKey<Device>
    {
        public Key()
        {
            super();
        }
        public Key(String accountID, String deviceID)
        {
            // Both IDs are lower-cased, so lookups ignore case. A null ID becomes an empty one.
            super.setKeyValue(FLD_accountID, (accountID != null)? accountID.toLowerCase() : "");
            super.setKeyValue(FLD_deviceID , (deviceID  != null)? deviceID.toLowerCase()  : "");
        }
        public DBFactory<Device> getFactory()
        {
            return Device.getFactory();
        }
    }

}
