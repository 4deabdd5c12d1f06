package org.valletia.rule.event;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.valletia.db.AccountRecord;
import org.valletia.db.BasicPrivateLabel;
import org.valletia.db.tables.Account;
import org.valletia.db.tables.Device;
import org.valletia.db.tables.Driver;
import org.valletia.db.tables.EventData;
import org.valletia.db.tables.User;
import org.valletia.dbtools.DBConnection;
import org.valletia.dbtools.DBException;
import org.valletia.rule.selector.FunctionHandler;
import org.valletia.rule.selector.FunctionMap;
import org.valletia.rule.selector.FunctionMapFactory;
import org.valletia.util.DateTime;
import org.valletia.util.GeoPoint;
import org.valletia.util.Print;
import org.valletia.util.StringTools;

/**
*** <code>EventFunctionMap</code> is the context in which the event functions are evaluated: the
*** EventData, Device or Account the selector is evaluated against (any of which may be absent,
*** as while checking syntax), and what follows from it (account, device, time zone, location,
*** previous event, driver).
**/

public class EventFunctionMap
    extends FunctionMap
{

    // ------------------------------------------------------------------------

    /**
    *** Gets the time of the most recent connection of any device served by the specified device
    *** communication server (DCS)
    *** @param dcsName    The DCS name (the device code), or null for any DCS
    *** @param accountID  The account ID, or null for any account
    *** @return The epoch seconds of the last activity, or 0 if there was none
    **/
    public static long getLastDCSActivity(String dcsName, String accountID)
    {
        String sql = "SELECT MAX(" + Device.FLD_lastTotalConnectTime + ") FROM " + Device.TABLE_NAME() + " WHERE 1=1";
        List<Object> args = new ArrayList<Object>();
        if (!StringTools.isBlank(dcsName)) {
            sql += " AND " + Device.FLD_deviceCode + "=?";
            args.add(dcsName);
        }
        if (!StringTools.isBlank(accountID)) {
            sql += " AND " + Device.FLD_accountID + "=?";
            args.add(accountID);
        }
        DBConnection      dbc  = null;
        PreparedStatement stmt = null;
        ResultSet         rs   = null;
        try {
            dbc  = DBConnection.getDefaultConnection();
            stmt = dbc.prepare(sql, args);
            rs = stmt.executeQuery();
            return rs.next()? rs.getLong(1) : 0L;
        } catch (DBException dbe) {
            Print.logError("Unable to read DCS activity: " + dcsName + " [" + dbe);
            return 0L;
        } catch (SQLException sqe) {
            Print.logError("Unable to read DCS activity: " + dcsName + " [" + sqe);
            return 0L;
        } finally {
            DBConnection.release(dbc, stmt, rs);
        }
    }

    // ------------------------------------------------------------------------

    /* the EventData, Device or Account the selector is evaluated against */
    private EventIdentifierMap target   = null;

    private boolean     didPrevEvent    = false;
    private EventData   prevEvent       = null;

    public EventFunctionMap(FunctionMapFactory fmf, int sparseSize, EventData ev, boolean sparse)
    {
        super(fmf, sparseSize, sparse);
        this.target = new EventIdentifierMap(null, ev);
    }

    public EventFunctionMap(FunctionMapFactory fmf, int sparseSize, Account acct, boolean sparse)
    {
        super(fmf, sparseSize, sparse);
        this.target = new EventIdentifierMap(null, acct);
    }

    public EventFunctionMap(FunctionMapFactory fmf, int sparseSize, Device dev, boolean sparse)
    {
        super(fmf, sparseSize, sparse);
        this.target = new EventIdentifierMap(null, dev);
    }

    // ------------------------------------------------------------------------

    /**
    *** Invokes the function, unless it is cron-only and cron mode is off, or system-admin-only
    *** and the account is not the system-admin account: then its default value is returned.
    **/
    @Override
    public Object invokeFunction(FunctionHandler fh, Object args[])
    {
        if (fh instanceof EventFunctionHandler) {
            EventFunctionHandler efh = (EventFunctionHandler)fh;
            if (efh.isCronOnly() && !EventSelector.GetCronMode()) {
                Print.logDebug("Cron-only function (not in cron mode): " + efh.getNames()[0]);
                return efh.getDefaultValue();
            }
            if (efh.isSystemAdminOnly() && !AccountRecord.isSystemAdminAccountID(this.getAccountID())) {
                Print.logDebug("SystemAdmin-only function (not the SystemAdmin account): " + efh.getNames()[0]);
                return efh.getDefaultValue();
            }
        }
        return super.invokeFunction(fh, args);
    }

    // ------------------------------------------------------------------------

    /* the EventData, or null */
    public EventData getEventData()
    {
        return this.target.getEventData();
    }

    /* the event before this one (with a valid location), or null */
    public EventData getPreviousEventData()
    {
        if (!this.didPrevEvent) {
            this.didPrevEvent = true;
            EventData ev = this.getEventData();
            if (ev != null) {
                try {
                    this.prevEvent = ev.getPreviousEventData(true);
                } catch (DBException dbe) {
                    Print.logError("Unable to read previous event: " + this.getAccountID() + "/" + this.getDeviceID() + " [" + dbe);
                }
            }
        }
        return this.prevEvent;
    }

    /* the Account (of the event or device), or null */
    public Account getAccount()
    {
        return this.target.getAccount();
    }

    /* the Device (of the event), or null */
    public Device getDevice()
    {
        return this.target.getDevice();
    }

    /* the current user of the account, or null */
    public User getUser()
    {
        Account acct = this.getAccount();
        return (acct != null)? acct.getCurrentUser() : null;
    }

    /* the account ID, or "" */
    public String getAccountID()
    {
        return this.target.getAccountID();
    }

    /* the device ID, or "" */
    public String getDeviceID()
    {
        return this.target.getDeviceID();
    }

    /* the event status code, or 0 */
    public int getStatusCode()
    {
        EventData ev = this.getEventData();
        return (ev != null)? ev.getStatusCode() : 0;
    }

    /* the event time, or now */
    public long getTimestamp()
    {
        return this.getTimestamp(DateTime.getCurrentTimeSec());
    }

    /* the event time, or 'dft' */
    public long getTimestamp(long dft)
    {
        EventData ev = this.getEventData();
        return (ev != null)? ev.getTimestamp() : dft;
    }

    /* the account time zone, or GMT */
    public TimeZone getTimeZone()
    {
        Account acct = this.getAccount();
        String tzid = (acct != null)? acct.getTimeZone() : null;
        TimeZone tz = !StringTools.isBlank(tzid)? DateTime.getTimeZone(tzid) : null;
        return (tz != null)? tz : DateTime.getGMTTimeZone();
    }

    /* the named time zone, or (blank name) the account time zone */
    public TimeZone getTimeZone(String tzid)
    {
        TimeZone tz = !StringTools.isBlank(tzid)? DateTime.getTimeZone(tzid) : null;
        return (tz != null)? tz : this.getTimeZone();
    }

    /* the event location, else the device last valid location, else an invalid point */
    public GeoPoint getGeoPoint()
    {
        EventData ev  = this.getEventData();
        Device    dev = this.getDevice();
        GeoPoint  gp  = null;
        if (ev != null) {
            gp = ev.getGeoPoint();
        } else
        if (dev != null) {
            gp = dev.getLastValidLocation();
        }
        return (gp != null)? gp : GeoPoint.INVALID_GEOPOINT;
    }

    /* the previous event location, else the device last valid location, else null */
    public GeoPoint getPreviousGeoPoint()
    {
        EventData prev = this.getPreviousEventData();
        if ((prev != null) && prev.isValidGeoPoint()) {
            return prev.getGeoPoint();
        }
        Device dev = this.getDevice();
        if ((dev != null) && dev.hasLastValidLocation()) {
            return dev.getLastValidLocation();
        }
        return null;
    }

    /* the event driver ID, or "" */
    public String getDriverID()
    {
        return this.target.getDriverID();
    }

    /* the driver of the account, or null */
    public Driver getDriver(String driverID)
    {
        Account acct = this.getAccount();
        if ((acct == null) || StringTools.isBlank(driverID)) {
            return null;
        }
        try {
            return Driver.getDriver(acct, driverID);
        } catch (DBException dbe) {
            Print.logError("Unable to read Driver: " + acct.getAccountID() + "/" + driverID + " [" + dbe);
            return null;
        }
    }

    /* the private label of the account, or null */
    public BasicPrivateLabel getPrivateLabel()
    {
        Account acct = this.getAccount();
        return (acct != null)? acct.getPrivateLabel() : null;
    }

    // ------------------------------------------------------------------------

}
