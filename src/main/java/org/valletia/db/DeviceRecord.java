package org.valletia.db;

import org.valletia.db.tables.Account;
import org.valletia.db.tables.Device;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBRecordKey;
import org.valletia.util.Print;
import org.valletia.util.StringTools;

/**
*** Base of the records that belong to a Device (key fields 'accountID', 'deviceID').
**/

public abstract class DeviceRecord<RT>
    extends AccountRecord<RT>
{

    // ------------------------------------------------------------------------

    public static final String FLD_deviceID = "deviceID";

    /**
    *** Returns the 'deviceID' field
    *** @param key  True if it is part of the primary key
    **/
    public static DBField newField_deviceID(boolean key)
    {
        return new DBField(FLD_deviceID, String.class, DBField.TYPE_STRING(32), "Device ID", (key? "key=true" : ""));
    }

    // ------------------------------------------------------------------------

    private Device device = null;

    /**
    *** Bean constructor
    **/
    public DeviceRecord()
    {
        super();
    }

    /**
    *** Constructor: a new record holding the key's values
    **/
    public DeviceRecord(DBRecordKey<RT> key)
    {
        super(key);
    }

    // ------------------------------------------------------------------------

    public String getDeviceID()
    {
        String v = (String)this.getFieldValue(FLD_deviceID);
        return (v != null)? v : "";
    }

    public void setDeviceID(String deviceID)
    {
        this.setFieldValue(FLD_deviceID, ((deviceID != null)? deviceID : ""));
    }

    /**
    *** Returns the Device of this record, read on first use (null if it does not exist)
    **/
    public Device getDevice()
    {
        if (this.device == null) {
            String devID = this.getDeviceID();
            Account acct = this.getAccount();
            if ((acct != null) && !StringTools.isBlank(devID)) {
                try {
                    this.device = Device.getDevice(acct, devID);
                } catch (DBException dbe) {
                    Print.logError("Unable to read Device: " + this.getAccountID() + "/" + devID + " [" + dbe + "]");
                }
            }
        }
        return this.device;
    }

    /**
    *** Sets the Device of this record, and the Device's Account (the stored IDs are not changed)
    **/
    public void setDevice(Device device)
    {
        this.device = device;
        if (device != null) {
            this.setAccount(device.getAccount());
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Key of a record that belongs to a Device
    **/
    public abstract static class DeviceKey<RT>
        extends AccountRecord.AccountKey<RT>
    {
        public DeviceKey()
        {
            super();
        }
    }

}
