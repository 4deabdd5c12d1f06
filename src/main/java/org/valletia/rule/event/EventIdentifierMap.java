/*
 * Holds the one record, an event, device or account, that a selector reads identifiers from, and
 * derives the account, device and driver from it. Each getter checks the fields in a fixed order
 * and falls back to the next. The driver is read from the database on the first getDriver call and
 * cached, so later calls return the same result, null included.
 */
package org.valletia.rule.event;

import org.valletia.db.tables.Account;
import org.valletia.db.tables.Device;
import org.valletia.db.tables.Driver;
import org.valletia.db.tables.EventData;
import org.valletia.dbtools.DBException;
import org.valletia.rule.selector.IdentifierMap;
import org.valletia.rule.selector.IdentifierMapFactory;
import org.valletia.util.Print;
import org.valletia.util.StringTools;

/**
*** <code>EventIdentifierMap</code> is the context in which the event identifiers are read: the
*** EventData, Device or Account the selector is evaluated against (any of which may be absent).
**/

public class EventIdentifierMap
    extends IdentifierMap
{

    // ------------------------------------------------------------------------

    private EventData   event       = null;
    /**
     * Each constructor sets exactly one of event, device and account; the other two stay null.
     */
    private Device      device      = null;
    private Account     account     = null;

    /**
     * Marks that the driver lookup already ran, so a null driver is not looked up again.
     */
    private boolean     didDriver   = false;
    private Driver      driver      = null;

    public EventIdentifierMap(IdentifierMapFactory imf, EventData ev)
    {
        // EventFunctionMap passes a null factory here.
        super(imf);
        this.event = ev;
    }

    public EventIdentifierMap(IdentifierMapFactory imf, Account acct)
    {
        super(imf);
        this.account = acct;
    }

    public EventIdentifierMap(IdentifierMapFactory imf, Device dev)
    {
        super(imf);
        this.device = dev;
    }

    // ------------------------------------------------------------------------

    /* the Account (of the event or device), or null */
    public Account getAccount()
    {
        // A directly given account wins; otherwise the event's account is used, then the device's.
        // For example, a map built from a Device returns device.getAccount().
        if (this.account != null) {
            return this.account;
        } else
        if (this.event != null) {
            return this.event.getAccount();
        } else
        if (this.device != null) {
            return this.device.getAccount();
        } else {
            return null;
        }
    }

    /* the account ID, or "" */
    public String getAccountID()
    {
        if (this.account != null) {
            return this.account.getAccountID();
        } else
        if (this.event != null) {
            return this.event.getAccountID();
        } else
        if (this.device != null) {
            return this.device.getAccountID();
        } else {
            return "";
        }
    }

    /* the device ID, or "" */
    public String getDeviceID()
    {
        // An account-only map has no device, so this returns "".
        if (this.event != null) {
            return this.event.getDeviceID();
        } else
        if (this.device != null) {
            return this.device.getDeviceID();
        } else {
            return "";
        }
    }

    /* the EventData, or null */
    public EventData getEventData()
    {
        return this.event;
    }

    /* the Device (of the event), or null */
    public Device getDevice()
    {
        // The order is reversed from getDeviceID: the device field is checked before the event's
        // device.
        if (this.device != null) {
            return this.device;
        } else
        if (this.event != null) {
            return this.event.getDevice();
        } else {
            return null;
        }
    }

    /* the event driver ID, or "" */
    public String getDriverID()
    {
        // A missing driverID field defaults to "" and is trimmed.
        return (this.event != null)? StringTools.trim(this.event.getFieldValue(EventData.FLD_driverID,"")) : "";
    }

    /* the Driver record of the event driver, or null */
    public Driver getDriver()
    {
        if (!this.didDriver) {
            // This is set before the lookup, so a failed read is not retried.
            this.didDriver = true;
            String drvID = this.getDriverID();
            Account acct = this.getAccount();
            // With no account or a blank driver ID, the query is skipped and driver stays null.
            if ((acct != null) && !StringTools.isBlank(drvID)) {
                try {
                    this.driver = Driver.getDriver(acct, drvID);
                } catch (DBException dbe) {
                    Print.logError("Unable to read Driver: " + acct.getAccountID() + "/" + drvID + " [" + dbe);
                }
            }
        }
        return this.driver;
    }

    // ------------------------------------------------------------------------

}
