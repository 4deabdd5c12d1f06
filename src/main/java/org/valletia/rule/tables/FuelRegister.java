/*
 * Stores one row per detected jump in a device's fuel level, keyed by account, device and event
 * timestamp, and decides from each incoming EventData whether such a jump happened. Events reach
 * insertFuelLevelChange either directly or through a FuelManager that the first getFactory call
 * registers with Device when the installFuelManager property is true. That method compares the
 * event's fuel level with the device's last level. It records explicit refill or theft status
 * codes before any filter, and otherwise applies the configured sign, motion and threshold checks
 * before creating and saving a row. Accessors clamp the fuel fractions, and the lookup and
 * callback methods read saved rows back by key or in timestamp order.
 */
package org.valletia.rule.tables;

import java.util.Locale;

import org.valletia.db.BasicPrivateLabel;
import org.valletia.db.DBConfig;
import org.valletia.db.DeviceRecord;
import org.valletia.db.FuelManager;
import org.valletia.db.StatusCodes;
import org.valletia.db.tables.Account;
import org.valletia.db.tables.Device;
import org.valletia.db.tables.EventData;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBProvider;
import org.valletia.dbtools.DBRecord;
import org.valletia.dbtools.DBRecordHandler;
import org.valletia.dbtools.DBSelect;
import org.valletia.dbtools.DBWhere;
import org.valletia.util.DateTime;
import org.valletia.util.GeoPoint;
import org.valletia.util.I18N;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.StringTools;

/**
*** <code>FuelRegister</code> table definition. 
*** This table records detected fuel level increases and decreases.
**/

public class FuelRegister
    extends DeviceRecord<FuelRegister>
{

    // ------------------------------------------------------------------------

    private static boolean DEBUG_MODE = false;

    // ------------------------------------------------------------------------

    public  static final String  FLD_timestamp          = "timestamp";
    /**
     * Not a key column, but getEventData uses it together with the key fields to find the source
     * event, so it has to match that event's status code.
     */
    public  static final String  FLD_statusCode         = "statusCode";
    public  static final String  FLD_latitude           = "latitude";
    public  static final String  FLD_longitude          = "longitude";
    public  static final String  FLD_fuelLevel          = "fuelLevel";    // [0.0, 1.0]
    public  static final String  FLD_deltaFuelLevel     = "deltaFuelLevel"; // [0.0, 1.0]
    public  static final String  FLD_isIncrease         = "isIncrease";
    public  static final String  FLD_fuelTotal          = "fuelTotal";
    public  static final String  FLD_odometerKM         = "odometerKM";
    public  static final String  FLD_subdivision        = "subdivision";
    public  static final String  FLD_address            = "address";

    /**
     * The key columns are account, device and timestamp, so a device has at most one row per
     * timestamp and a second change at the same timestamp reuses that row. Fuel level and delta
     * are fractions of a full tank, while fuelTotal and odometerKM carry volume and distance
     * units.
     */
    private static DBField FieldInfo[] = {
        // primary fields
        newField_accountID(true),
        newField_deviceID(true),
        // fuel level fields
        new DBField(FLD_timestamp         , Long.TYPE    , DBField.TYPE_UINT32 , "Timestamp" , "key=true"),
        new DBField(FLD_statusCode        , Integer.TYPE , DBField.TYPE_UINT32 , "Status Code"           , "editor=statusCode format=X2"),
        new DBField(FLD_latitude          , Double.TYPE  , DBField.TYPE_DOUBLE , "Latitude"              , "format=#0.00000"),
        new DBField(FLD_longitude         , Double.TYPE  , DBField.TYPE_DOUBLE , "Longitude"             , "format=#0.00000"),
        new DBField(FLD_fuelLevel         , Double.TYPE  , DBField.TYPE_DOUBLE , "Fuel Level"            , "format=#0.00"),
        new DBField(FLD_deltaFuelLevel    , Double.TYPE  , DBField.TYPE_DOUBLE , "Delta Fuel Level"      , "format=#0.00"),
        new DBField(FLD_isIncrease        , Boolean.TYPE , DBField.TYPE_BOOLEAN, "Is Fuel Increase"      , ""),
        new DBField(FLD_fuelTotal         , Double.TYPE  , DBField.TYPE_DOUBLE , "Total Fuel Used"       , "format=#0.0 units=volume"),
        new DBField(FLD_odometerKM        , Double.TYPE  , DBField.TYPE_DOUBLE , "Odometer KM"           , "format=#0.0 units=distance"),
        new DBField(FLD_subdivision       , String.class , DBField.TYPE_STRING(32) , "Subdivision"       , "utf8=true"),
        new DBField(FLD_address           , String.class , DBField.TYPE_ADDRESS(), "Address"             , "utf8=true"),
        // DeviceRecord field(s): creationTime
        newField_creationTime(),
    };

    // ------------------------------------------------------------------------

    public static String TABLE_NAME()
    {
        return DBProvider._translateTableName("FuelRegister");
    }

    /* table factory constructor */
    private static DBFactory<FuelRegister> factory = null;
    public static DBFactory<FuelRegister> getFactory()
    {
        // The factory is built lazily on the first call and reused afterwards. That same first
        // call registers the parent tables and may install the fuel manager, so none of this runs
        // until some code asks for the factory.
        if (factory == null) {
            // Neither editable nor replicated; the nested Key class supplies the three-part
            // primary key.
            factory = DBFactory.createDBFactory(
                FuelRegister.TABLE_NAME(),
                FuelRegister.FieldInfo, 
                DBFactory.KeyType.PRIMARY,
                FuelRegister.class, 
                FuelRegister.Key.class,
                false/*editable*/, false/*replicate*/);
            factory.addParentTable(Account.TABLE_NAME());
            factory.addParentTable(Device.TABLE_NAME());
            // This runs only when the factory is created, so the FuelManager hookup depends on
            // this class's factory being requested at least once.
            FuelRegister.initFuelManager();
        }
        return factory;
    }

    /* Bean instance */
    public FuelRegister()
    {
        super();
    }

    /* database record */
    public FuelRegister(FuelRegister.Key key)
    {
        super(key);
    }

    // ------------------------------------------------------------------------

    public static String getTableDescription(Locale loc)
    {
        I18N i18n = I18N.getI18N(FuelRegister.class, loc);
        // The second argument is the text used when the locale bundle has no entry for the key.
        return i18n.getString("FuelRegister.description", "This table defines Fuel regsiter information.");
    }

    // ------------------------------------------------------------------------

    /* timestamp */
    public long getTimestamp()
    {
        return this.getFieldValue(FLD_timestamp, 0L);
    }
    public void setTimestamp(long v)
    {
        this.setFieldValue(FLD_timestamp, v);
    }

    public String getTimestampString()
    {
        // Uses the owning account's date and time formats when the account can be loaded and the
        // platform defaults otherwise; the result is always rendered in GMT with the zone name
        // appended.
        Account  acct = this.getAccount();
        String   datefmt = (acct != null)? acct.getDateFormat() : BasicPrivateLabel.getDefaultDateFormat();
        String   timefmt = (acct != null)? acct.getTimeFormat() : BasicPrivateLabel.getDefaultTimeFormat();
        DateTime dt      = new DateTime(this.getTimestamp());
        return dt.gmtFormat(datefmt + " " + timefmt + " z");
    }

    // ------------------------------------------------------------------------

    /* Status code */
    public int getStatusCode()
    {
        return this.getFieldValue(FLD_statusCode, 0);
    }
    public void setStatusCode(int v)
    {
        this.setFieldValue(FLD_statusCode, v);
    }

    // ------------------------------------------------------------------------

    /* latitude */
    public double getLatitude()
    {
        return this.getFieldValue(FLD_latitude, 0.0);
    }
    public void setLatitude(double v)
    {
        this.setFieldValue(FLD_latitude, v);
    }

    public GeoPoint getGeoPoint()
    {
        return new GeoPoint(this.getLatitude(), this.getLongitude());
    }
    public void setGeoPoint(double lat, double lng)
    {
        this.setLatitude(lat);
        this.setLongitude(lng);
    }
    public void setGeoPoint(GeoPoint gp)
    {
        // A null or invalid point is not rejected: it is logged and stored as latitude and
        // longitude 0.0.
        if ((gp != null) && gp.isValid()) {
            this.setLatitude(gp.getLatitude());
            this.setLongitude(gp.getLongitude());
        } else {
            Print.logInfo("GeoPoint is invalid: " + gp);
            this.setLatitude(0.0);
            this.setLongitude(0.0);
        }
    }

    /**
     * Tests the stored pair directly, so it reflects whatever a setter last wrote.
     */
    public boolean isValidGeoPoint()
    {
        double lat = this.getLatitude();
        double lng = this.getLongitude();
        return GeoPoint.isValid(lat, lng);
    }

    // ------------------------------------------------------------------------

    /* longitude */
    public double getLongitude()
    {
        return this.getFieldValue(FLD_longitude, 0.0);
    }
    public void setLongitude(double v)
    {
        this.setFieldValue(FLD_longitude, v);
    }

    // ------------------------------------------------------------------------

    /* fuel level */
    public double getFuelLevel()
    {
        return this.getFieldValue(FLD_fuelLevel, 0.0);
    }
    public void setFuelLevel(double v)
    {
        // Clamps into the stored range: 1.2 becomes 1.0 and -0.1 becomes 0.0, so a negative
        // reading never reaches the table through this setter.
        double fv = (v < 0.0)? 0.0 : (v > 1.0)? 1.0 : v;
        this.setFieldValue(FLD_fuelLevel, fv);
    }

    // ------------------------------------------------------------------------

    /* fuel level changed delta */
    public double getDeltaFuelLevel()
    {
        return this.getFieldValue(FLD_deltaFuelLevel, 0.0);
    }
    public void setDeltaFuelLevel(double v)
    {
        // Clamped the same way. _setEventDataFields passes the size of the change, so a drop of
        // -0.35 is stored as 0.35 and its direction goes into isIncrease.
        double fv = (v < 0.0)? 0.0 : (v > 1.0)? 1.0 : v;
        this.setFieldValue(FLD_deltaFuelLevel, fv);
    }

    // ------------------------------------------------------------------------

    /* is increase */
    public boolean getIsIncrease()
    {
        // A missing value, as on a new row that was never set, reads as false, the same as a
        // decrease.
        Boolean val = (Boolean)this.getFieldValue(FLD_isIncrease);
        return (val != null)? val.booleanValue() : false;
    }
    public void setIsIncrease(boolean v)
    {
        this.setFieldValue(FLD_isIncrease, v);
    }

    // ------------------------------------------------------------------------

    /* last fuel level */
    public double getLastFuelLevel()
    {
        // Rebuilds the level from before the change using the direction flag, because the delta
        // was stored without its sign.
        double fuelLevel      = this.getFuelLevel();
        double deltaFuelLevel = this.getDeltaFuelLevel();
        boolean inc           = this.getIsIncrease();
        // The level before the change is the stored level minus the stored delta for an increase
        // (0.75 minus 0.55 gives 0.20), plus it for a decrease (0.45 plus 0.35 gives 0.80).
        return inc? (fuelLevel - deltaFuelLevel) : (fuelLevel + deltaFuelLevel);
    }

    // ------------------------------------------------------------------------

    /* total fuel */
    public double getFuelTotal()
    {
        return this.getFieldValue(FLD_fuelTotal, 0.0);
    }
    public void setFuelTotal(double v)
    {
        this.setFieldValue(FLD_fuelTotal, v);
    }

    // ------------------------------------------------------------------------

    /* odometer */
    public double getOdometerKM()
    {
        return this.getFieldValue(FLD_odometerKM, 0.0);
    }
    public void setOdometerKM(double v)
    {
        this.setFieldValue(FLD_odometerKM, v);
    }

    // ------------------------------------------------------------------------

    /* subdivision description (may return null) */
    public String getEventSubdivision(boolean saveToDB)
    {
        // The value already on this row wins. Only when it is blank does the method consult the
        // matching EventData, copy a non-blank result onto this row and, if saveToDB is set, write
        // just that one column.
        String subdiv = this.getSubdivision();
        if (StringTools.isBlank(subdiv)) {
            EventData ev = this.getEventData();
            // Without a matching event the result is an empty string and the row is left
            // unchanged.
            subdiv = (ev != null)? ev.getSubdivision() : "";
            if (!StringTools.isBlank(subdiv)) {
                this.setSubdivision(subdiv);
                if (saveToDB) {
                    try {
                        // A failed update is logged and swallowed; the value is still returned and
                        // stays set in memory.
                        this.update(FLD_subdivision); // may throw DBException
                    } catch (DBException dbe) {
                        Print.logError("Unable to get EventData address", dbe);
                    }
                }
            }
        }
        return subdiv;
    }

    /* subdivision description (may return null) */
    public String getSubdivision()
    {
        // Trimmed on both read and write, so surrounding whitespace is neither stored nor
        // returned.
        return StringTools.trim((String)this.getFieldValue(FLD_subdivision));
    }

    /* subdivision description (may return null) */
    public void setSubdivision(String v)
    {
        this.setFieldValue(FLD_subdivision, StringTools.trim(v));
    }

    // ------------------------------------------------------------------------

    /* address description (may return null) */
    public String getEventAddress(boolean saveToDB)
    {
        // Same fallback as getEventSubdivision, applied to the address column.
        String addr = this.getAddress();
        if (StringTools.isBlank(addr)) {
            EventData ev = this.getEventData();
            addr = (ev != null)? ev.getAddress() : "";
            if (!StringTools.isBlank(addr)) {
                this.setAddress(addr);
                if (saveToDB) {
                    try {
                        this.update(FLD_address); // may throw DBException
                    } catch (DBException dbe) {
                        Print.logError("Unable to get EventData address", dbe);
                    }
                }
            }
        }
        return addr;
    }

    /* address description (may return null) */
    public String getAddress()
    {
        return StringTools.trim((String)this.getFieldValue(FLD_address));
    }

    /* address description (may return null) */
    public void setAddress(String v)
    {
        this.setFieldValue(FLD_address, StringTools.trim(v));
    }

    // ------------------------------------------------------------------------

    private void _setEventDataFields(EventData ev, double deltaFuel, boolean fuelIncrease)
    {
        // A null event leaves every field as it was.
        if (ev == null) {
            return;
        }

        /* event data */
        this.setStatusCode(ev.getStatusCode());
        // Status, location, odometer, address, subdivision and fuel total are copied from the
        // event as they are, overwriting any values already on the row.
        this.setLatitude(ev.getLatitude());
        this.setLongitude(ev.getLongitude());

        /* odometer */
        this.setOdometerKM(ev.getOdometerKM());
        
        /* address/subdivision */
        this.setAddress(ev.getAddress());
        this.setSubdivision(ev.getSubdivision());

        /* fuel */
        this.setFuelTotal(ev.getFuelTotal());
        // The fuel level goes through the clamping setter. The delta and direction come from the
        // caller, not from the event; the delta is stored as its size (a decrease passes it negative).
        this.setFuelLevel(ev.getFuelLevel(true));
        this.setDeltaFuelLevel(Math.abs(deltaFuel));
        this.setIsIncrease(fuelIncrease);

    }

    // ------------------------------------------------------------------------

    private EventData _cacheEventData = null;

    public EventData getEventData()
    {
        // Looked up once and then cached on this instance. A DBException or a missing event leaves
        // the cache null, so the next call queries again.
        if (this._cacheEventData == null) {
            try {
                // The lookup uses the row's status code as well as its key, so it finds nothing if
                // that code does not match the source event's.
                this._cacheEventData = EventData.getEventData(this.getAccountID(), this.getDeviceID(), this.getTimestamp(), this.getStatusCode());
            } catch (DBException dbe) {
                // ignore
            }
        }
        return this._cacheEventData;
    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    private static FuelManager fuelManager = null;

    private static void initFuelManager()
    {
        // Off by default: Device receives a FuelManager only when this property is true.
        if (RTConfig.getBoolean("FuelRegister.installFuelManager", false)) {
            // The static field check keeps a second manager from being created or registered while
            // this one exists.
            if (FuelRegister.fuelManager == null) {
                Print.logDebug("Initializing FuelManager ...");
                FuelRegister.fuelManager = new FuelManager() {
                    public FuelManager.LevelChangeType insertFuelLevelChange(EventData ev) {
                        try {
                            return FuelRegister.insertFuelLevelChange(ev);
                        } catch (Throwable th) { // just in case
                            // Any exception or error from the detection path is turned into
                            // UNKNOWN, so it never propagates to whoever invoked the manager.
                            return FuelManager.LevelChangeType.UNKNOWN;
                        }
                    }
                };
                // From here on, Device holds the manager, and the anonymous class forwards each
                // event it receives to insertFuelLevelChange.
                Device.setFuelManager(FuelRegister.fuelManager);
            }
        }
    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    /* configuration properties */
    public static boolean getIgnoreNegativeFuelLevels()
    {
        // Each getter reads the runtime configuration on every call. The defaults are to ignore
        // negative and zero levels, not to ignore moving vehicles, and thresholds of 0.50 for
        // increases and 0.30 for decreases.
        return RTConfig.getBoolean("FuelRegister.ignoreNegativeFuelLevels", true);
    }

    public static boolean getIgnoreZeroFuelLevels()
    {
        return RTConfig.getBoolean("FuelRegister.ignoreZeroFuelLevels", true);
    }

    public static boolean getIgnoreWhileMoving()
    {
        return RTConfig.getBoolean("FuelRegister.ignoreWhileMoving", false);
    }

    public static double getLevelIncreaseThreshold()
    {
        // Thresholds are fractions of a full tank. A value of zero or less turns off detection in
        // that direction, because both checks first require a positive threshold.
        return RTConfig.getDouble("FuelRegister.levelIncreaseThreshold", 0.50);
    }

    public static double getLevelDecreaseThreshold()
    {
        return RTConfig.getDouble("FuelRegister.levelDecreaseThreshold", 0.30);
    }

    // ------------------------------------------------------------------------

    /**
    *** Insert the specified EventData into the FuelRegister table IF it is a fuel increase
    *** or decrease.
    *** @param ev The EventData record to check
    *** @return The type of fuel level change detected
    **/
    public static FuelManager.LevelChangeType insertFuelLevelChange(EventData ev)
    {
        double levelIncreaseThreshold = FuelRegister.getLevelIncreaseThreshold();
        double levelDecreaseThreshold = FuelRegister.getLevelDecreaseThreshold();
        // Without an event or its device there is no previous level to compare against, so the
        // result is UNKNOWN and nothing is written.
        if (ev == null) {
            return FuelManager.LevelChangeType.UNKNOWN;
        }
        Device dev = ev.getDevice();
        if (dev == null) {
            return FuelManager.LevelChangeType.UNKNOWN;
        }
        String accountID = dev.getAccountID();
        String deviceID  = dev.getDeviceID();
        long   ts        = ev.getTimestamp();

        /* explicit fuel increase/decrease */
        int sc = ev.getStatusCode();
        double fl = ev.getFuelLevel(true);
        // The previous level comes from the Device, not from this table. This method reads it but
        // never updates it; main stores the new level itself after each call.
        double lastFuelLevel  = dev.getLastFuelLevel();
        // The result is positive for a gain and negative for a loss: a last level of 0.80 and a
        // new one of 0.45 give -0.35.
        double deltaFuelLevel = fl - lastFuelLevel;
        // Explicit refill and theft codes are recorded before the filters below, so they are saved
        // even for a zero or negative level, a moving vehicle or a change smaller than the
        // thresholds.
        if (sc == StatusCodes.STATUS_FUEL_REFILL) {
            // fuel increase
            try {
                // With create set, this returns the existing row for the same account, device and
                // timestamp if there is one, so that row's fields are overwritten rather than a
                // duplicate being added.
                FuelRegister fuelReg = FuelRegister.getFuelRegister(accountID, deviceID, ts, true); // may throw DBException
                fuelReg._setEventDataFields(ev, deltaFuelLevel, true/*isIncrease*/);
                // DEBUG_MODE, which only main sets, fills the record but skips the write; the
                // change is still reported to the caller.
                if (!FuelRegister.DEBUG_MODE) {
                    fuelReg.save(); // may throw DBException
                }
                Print.logInfo("Explicit fuel increase (refill)");
                return FuelManager.LevelChangeType.INCREASE;
            } catch (DBException dbe) {
                // A database failure during lookup or save yields UNKNOWN instead of the detected
                // direction.
                Print.logError("Error creating new FuelRegister: " + dbe);
                return FuelManager.LevelChangeType.UNKNOWN;
            }
        } else
        if (sc == StatusCodes.STATUS_FUEL_THEFT) {
            // fuel decrease
            try {
                // Same flow as the refill branch, with the direction flag set to false.
                FuelRegister fuelReg = FuelRegister.getFuelRegister(accountID, deviceID, ts, true); // may throw DBException
                fuelReg._setEventDataFields(ev, deltaFuelLevel, false/*isIncrease*/);
                if (!FuelRegister.DEBUG_MODE) {
                    fuelReg.save(); // may throw DBException
                }
                Print.logInfo("Explicit fuel decrease (theft)");
                return FuelManager.LevelChangeType.DECREASE;
            } catch (DBException dbe) {
                Print.logError("Error creating new FuelRegister: " + dbe);
                return FuelManager.LevelChangeType.UNKNOWN;
            }
        }

        /* check fuel-level */
        if ((fl < 0.0) && FuelRegister.getIgnoreNegativeFuelLevels()) {
            // Negative readings are dropped by default and reported as UNKNOWN. With the property
            // off, they fall through and are compared like any other level.
            Print.logDebug("Fuel level % is < zero, ignoring fuel level checks");
            return FuelManager.LevelChangeType.UNKNOWN;
        } else
        if ((fl == 0.0) && FuelRegister.getIgnoreZeroFuelLevels()) {
            // Only an exact 0.0 counts as zero here; a level of 0.001 goes on to the threshold
            // checks.
            Print.logDebug("Fuel level % is zero, ignoring fuel level checks");
            return FuelManager.LevelChangeType.UNKNOWN;
        }

        /* check if moving */
        if ((ev.getSpeedKPH() > 0.0) && FuelRegister.getIgnoreWhileMoving()) {
            // This filter returns NONE rather than the UNKNOWN the level filters return, and it
            // depends on the event's speed being above zero.
            Print.logDebug("Vehicle moving, ignoring fuel level checks");
            return FuelManager.LevelChangeType.NONE;
        }

        /* significant increase in fuel level? */
        if ((levelIncreaseThreshold > 0.0) && (deltaFuelLevel > levelIncreaseThreshold)) {
            // fuel increased by more than the threshold, assume a refill
            try {
                // Reached only when the gain strictly exceeds the threshold: a last level of 0.20
                // and a new one of 0.75 give 0.55 > 0.50, which counts as a refill, while a gain
                // of exactly 0.50 ends in NONE.
                FuelRegister fuelReg = FuelRegister.getFuelRegister(accountID, deviceID, ts, true); // may throw DBException
                fuelReg._setEventDataFields(ev, deltaFuelLevel, true/*isIncrease*/);
                if (!FuelRegister.DEBUG_MODE) {
                    fuelReg.save(); // may throw DBException
                }
                Print.logInfo("[" + accountID + "/" + deviceID + "] Detected fuel increase (refill):" +
                    " old=" + StringTools.format(lastFuelLevel * 100.0, "0.0") + "%" +
                    " new=" + StringTools.format(fl            * 100.0, "0.0") + "%" +
                    " delta=" + StringTools.format(deltaFuelLevel * 100.0, "0.0") + "%"
                );
                return FuelManager.LevelChangeType.INCREASE;
            } catch (DBException dbe) {
                Print.logError("Error creating new FuelRegister: " + dbe);
                return FuelManager.LevelChangeType.UNKNOWN;
            }
        } else
        if ((levelDecreaseThreshold > 0.0) && (deltaFuelLevel < -levelDecreaseThreshold)) {
            // fuel decreased by more than the threshold, assume a theft
            try {
                // This mirrors the increase check against the negated threshold: a last level of
                // 0.80 and a new one of 0.45 give -0.35 < -0.30, which is recorded as a theft with
                // 0.35 stored as the delta.
                FuelRegister fuelReg = FuelRegister.getFuelRegister(accountID, deviceID, ts, true); // may throw DBException
                fuelReg._setEventDataFields(ev, deltaFuelLevel, false/*isIncrease*/);
                if (!FuelRegister.DEBUG_MODE) {
                    fuelReg.save(); // may throw DBException
                }
                Print.logInfo("[" + accountID + "/" + deviceID + "] Detected fuel decrease (theft):" +
                    " old="   + StringTools.format(lastFuelLevel * 100.0, "0.0") + "%" +
                    " new="   + StringTools.format(fl            * 100.0, "0.0") + "%" +
                    " delta=" + StringTools.format(deltaFuelLevel * 100.0, "0.0") + "%"
                );
                return FuelManager.LevelChangeType.DECREASE;
            } catch (DBException dbe) {
                Print.logError("Error creating new FuelRegister: " + dbe);
                return FuelManager.LevelChangeType.UNKNOWN;
            }
        } else {
            // no action required
            return FuelManager.LevelChangeType.NONE;
        }

    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    public void setCreationDefaultValues()
    {
        // Creation defaults are whatever the superclass's runtime defaults set; no values specific
        // to this table are added here.
        super.setRuntimeDefaultValues();
    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    public static FuelRegister getFuelRegister(String acctId, String devId, long timestamp)
        throws DBException
    {
        // Lookup only: returns null instead of creating a row when none exists.
        return FuelRegister.getFuelRegister(acctId, devId, timestamp, false);
    }

    /**
    *** Gets the specified FuelRegister record
    *** @param accountID  The Account ID
    *** @param deviceID   The Device ID
    *** @param timestamp  The timestamp of this FuelRegister record
    *** @param create     Creates new FuelRegister record if true and record does not exist
    *** @return The FuelRegister record, or null if the record does not exist
    **/
    public static FuelRegister getFuelRegister(String accountID, String deviceID, long timestamp, boolean create)
        throws DBException
    {

        /* account/device specified? */
        if (StringTools.isBlank(accountID) || StringTools.isBlank(deviceID)) {
            // Blank IDs return null without touching the database, even when create is true.
            return null;
        }

        /* no key specified? */
        if (timestamp <= 0L) {
            // A zero or negative timestamp is not accepted as a key, so it also yields null.
            return null;
        }

        /* create key */
        FuelRegister.Key fuelKey = new FuelRegister.Key(accountID, deviceID, timestamp);

        /* get existing record */
        if (fuelKey.exists()) {
            return fuelKey.getDBRecord(true);
        }

        /* create record */
        if (create) {
            // The new record exists only in memory, holding its key and creation defaults; it is
            // not stored until the caller saves it.
            FuelRegister fuel = fuelKey.getDBRecord();
            fuel.setCreationDefaultValues();
            return fuel;
        }

        /* record does not exist */
        return null;

    }

    // ------------------------------------------------------------------------

    /**
    *** Callback for iterating through FuelRegister records
    *** @param acctID       The Account ID
    *** @param devID        The Device ID
    *** @param startTime    The starting timestamp (use '-1' to get the earliest available)
    *** @param endTime      The ending timestamp (ignored if less than 'startTime')
    *** @param cb           The call back handler.
    **/
    public static void getRecordCallback(String acctID, String devID, long startTime, long endTime, DBRecordHandler<FuelRegister> cb)
        throws DBException
    {
        
        /* account/device specified? */
        if (StringTools.isBlank(acctID) || StringTools.isBlank(devID)) {
            return;
        }
        
        /* valid call-back */
        if (cb == null) {
            return;
        }

        /* select */
        DBSelect<FuelRegister> dsel = new DBSelect<FuelRegister>(FuelRegister.getFactory());
        DBWhere w = new DBWhere(FuelRegister.getFactory());
        w.append(w.AND(
            w.EQ(FuelRegister.FLD_accountID,acctID), 
            w.EQ(FuelRegister.FLD_deviceID,devID)
        ));
        // A negative start omits the lower bound, so the results begin with the earliest rows.
        if (startTime >= 0L) {
            w.append(w.AND_(w.GE(FuelRegister.FLD_timestamp,startTime)));
        }
        // The upper bound is added only when endTime is non-negative and not before startTime. A
        // start of 200 with an end of 100 drops it and returns everything from 200 on, while a
        // start of -1 with an end of 100 keeps it.
        if ((endTime >= 0L) && (endTime >= startTime)) {
            w.append(w.AND_(w.LE(FuelRegister.FLD_timestamp,endTime)));
        }
        dsel.setWhere(w.WHERE(w.toString()));
        // Matching rows reach the handler one at a time in ascending timestamp order.
        dsel.setOrderByFields(new String[] { FuelRegister.FLD_timestamp });
        dsel.setOrderAscending(true);
        DBRecord.<FuelRegister>select(dsel, cb);

    }

    // ------------------------------------------------------------------------

    public static class Key
        extends DeviceRecord.DeviceKey<FuelRegister>
    {
        public Key() 
        {
            super();
        }
        public Key(String accountID, String deviceID, long timestamp)
        {
            // IDs are lowercased and null becomes empty, so "Demo" and "demo" address the same
            // row.
            super.setKeyValue(FLD_accountID, (accountID != null)? accountID.toLowerCase() : "");
            super.setKeyValue(FLD_deviceID , (deviceID  != null)? deviceID.toLowerCase() : "");
            super.setKeyValue(FLD_timestamp, timestamp);
        }
        public DBFactory<FuelRegister> getFactory() {
            return FuelRegister.getFactory();
        }
    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    private static final String ARG_TEST[] = new String[] { "test" };

    /**
     * A test harness: with the test option it feeds a simulated draining tank through
     * insertFuelLevelChange for the demo account and device without saving any rows.
     */
    public static void main(String argv[])
    {
        DBConfig.cmdLineInit(argv, true);  // main
        // Set before any detection call, so every branch skips save; getFuelRegister can still
        // read existing rows.
        FuelRegister.DEBUG_MODE = true;
        String accountID = "demo";
        String deviceID  = "demo";

        /* test? */
        if (!RTConfig.getBoolean(ARG_TEST,false)) {
            // Without the test option, the harness prints a hint and exits with status 0 before
            // touching the database.
            Print.sysPrintln("Add '-test' option to run FuelRegister test");
            System.exit(0);
        }

        /* account */
        Account account = null;
        Device device   = null;
        try {
            account = Account.getAccount(accountID); // may throw DBException
            // A missing or unloadable demo account or device ends the run with status 99.
            if (account == null) {
                Print.logError("Account not found: " + accountID);
                System.exit(99);
            }

            /* device */
            device = Device.getDevice(account, deviceID);
            if (device == null) {
                Print.logError("Device not found: " + deviceID);
                System.exit(99);
            }

        } catch (DBException dbe) {
            Print.sysPrintln("Unable to load Account/Device");
            Print.sysPrintln("AccountID : " + accountID);
            Print.sysPrintln("DeviceID  : " + deviceID);
            Print.sysPrintln("-------------------------------------------------------------------------------");
            dbe.printStackTrace();
            Print.sysPrintln("-------------------------------------------------------------------------------");
            System.exit(99);
        }

        /* event data */
        long ts = DateTime.getCurrentTimeSec();
        // The event is built in memory from a key and never saved. Its plain location status means
        // only the filter and threshold path is exercised.
        EventData ev = new EventData.Key(accountID, deviceID, ts, StatusCodes.STATUS_LOCATION).getDBRecord();
        ev.setDevice(device);
        ev.setGeoPoint(37.784, -142.399);
        ev.setFuelLevel(0.0);

        /* test fuel levels */
        double fuelLevel = 1.0;
        device.setLastFuelLevel(fuelLevel);
        ev.setFuelLevel(fuelLevel);
        // i counts refills, not loop passes: each pass lowers the level by 0.01, and the loop ends
        // after the tenth reset to 1.0.
        for (int i = 0; i < 10;) {
            Print.sysPrintln("Fuel-Level: " + StringTools.format(fuelLevel * 100.0, "0.0") + "%");
            ev.setFuelLevel(fuelLevel);
            FuelRegister.insertFuelLevelChange(ev);
            // Needed because insertFuelLevelChange reads but never writes the device's last level.
            // Each step's delta is therefore about -0.01, well inside the default 0.30 decrease
            // threshold.
            device.setLastFuelLevel(fuelLevel);
            // Once the level would fall below 0.05 it is reset to 1.0. The next call then sees a
            // gain of about 0.95 over the last stored level and, with default thresholds, takes
            // the refill branch, which logs the change but does not save it.
            if ((fuelLevel -= 0.01) < 0.05) { fuelLevel = 1.0; i++; }
        }

    }

}
