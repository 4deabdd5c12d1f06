/*
 * Defines the StatusCode table and resolves per-code display text and icons. Each public getter
 * calls _getValue, which asks _findStatusCode for the most specific existing row and reads one
 * trimmed field from it; a blank or missing value comes back as null. getDescription then falls
 * back to the built-in description from StatusCodes, and finally to the caller's default.
 */
package org.valletia.db.tables;

import org.valletia.db.BasicPrivateLabel;
import org.valletia.db.DeviceRecord;
import org.valletia.db.StatusCodes;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBProvider;
import org.valletia.util.Print;
import org.valletia.util.StringTools;

/**
*** <code>StatusCode</code> table definition.
*** Custom names, descriptions and icons of status codes, for one device (deviceID), for every
*** device of an account (deviceID ""), or for every account (accountID "", deviceID "").
**/

public class StatusCode
    extends DeviceRecord<StatusCode>
{

    // ------------------------------------------------------------------------

    public static final String _TABLE_NAME              = "StatusCode";
    public static String TABLE_NAME() { return DBProvider._translateTableName(_TABLE_NAME); }

    /* field names */
    public static final String FLD_statusCode           = "statusCode";
    public static final String FLD_statusName           = "statusName";
    public static final String FLD_iconSelector         = "iconSelector";
    public static final String FLD_iconName             = "iconName";

    /**
     * The primary key is accountID, deviceID and statusCode. One code can therefore have a global
     * row, an account row and a device row at the same time.
     */
    private static DBField FieldInfo[] = {
        newField_accountID(true),
        newField_deviceID(true),
        new DBField(FLD_statusCode  , Integer.TYPE , DBField.TYPE_UINT32     , "Status Code"   , "key=true format=X2 editor=statusCode"),
        new DBField(FLD_statusName  , String.class , DBField.TYPE_STRING(18) , "Status Name"   , "edit=2"),
        newField_description(),
        new DBField(FLD_iconSelector, String.class , DBField.TYPE_STRING(128), "Icon Selector" , "edit=2 editor=ruleSelector"),
        new DBField(FLD_iconName    , String.class , DBField.TYPE_STRING(24) , "Icon Name"     , "edit=2"),
        newField_lastUpdateTime(),
        newField_lastUpdateUser(true),
        newField_creationTime(),
    };

    /* factory constructor */
    private static DBFactory<StatusCode> factory = null;
    /**
     * Built on the first call and cached in the static field. It is marked editable and viewable,
     * and no parent table is registered.
     */
    public static DBFactory<StatusCode> getFactory()
    {
        if (factory == null) {
            factory = DBFactory.createDBFactory(
                TABLE_NAME(),
                FieldInfo,
                DBFactory.KeyType.PRIMARY,
                StatusCode.class,
                StatusCode.Key.class,
                true/*editable*/, true/*viewable*/);
        }
        return factory;
    }

    /* Bean instance */
    public StatusCode()
    {
        super();
    }

    /* database record */
    public StatusCode(StatusCode.Key key)
    {
        super(key);
    }

    // ------------------------------------------------------------------------

    public void setCreationDefaultValues()
    {
        super.setRuntimeDefaultValues();
    }

    // ------------------------------------------------------------------------

    /* the most specific row for the code: the device's, the account's, then the global one */
    private static StatusCode _findStatusCode(Device device, int code)
    {
        // Without a device, both IDs are empty and the loop starts at index 2, so only the global
        // row is tried.
        String acctID = (device != null)? device.getAccountID() : "";
        String devID  = (device != null)? device.getDeviceID()  : "";
        String keys[][] = { { acctID, devID }, { acctID, "" }, { "", "" } };
        try {
            // Example: device a/d with code 5 tries (a,d,5), then (a,"",5), then ("","",5), and
            // returns the first row that exists. Key lowercases the IDs before each lookup.
            for (int i = (device != null)? 0 : 2; i < keys.length; i++) {
                StatusCode.Key key = new StatusCode.Key(keys[i][0], keys[i][1], code);
                if (key.exists()) {
                    return key.getDBRecord(true);
                }
            }
        } catch (DBException dbe) {
            // A read failure is logged and treated as no row, so callers fall back to the built-in
            // values.
            Print.logError("Unable to read StatusCode: " + dbe);
        }
        return null;
    }

    private static String _getValue(Device device, int code, String fld)
    {
        StatusCode sc = StatusCode._findStatusCode(device, code);
        // Only the most specific existing row is read. If that row's field is blank, the result is
        // null, and broader rows are not consulted for that field.
        String v = (sc != null)? StringTools.trim(sc.getFieldValue(fld, "")) : "";
        return !v.equals("")? v : null;
    }

    /* custom description of the code, else the built-in one of StatusCodes, else 'dftDesc' */
    public static String getDescription(Device device, int code, BasicPrivateLabel bpl, String dftDesc)
    {
        String desc = StatusCode._getValue(device, code, FLD_description);
        if (desc != null) {
            return desc;
        }
        // Built-in text is used only when StatusCodes accepts the code for this label; otherwise
        // dftDesc is returned, which may be null.
        return StatusCodes.IsValid(code, bpl)? StatusCodes.GetDescription(code, bpl) : dftDesc;
    }

    /* custom icon selector of the code, null if none */
    public static String getIconSelector(Device device, int code, BasicPrivateLabel bpl)
    {
        return StatusCode._getValue(device, code, FLD_iconSelector);
    }

    /* custom icon name of the code, null if none */
    public static String getIconName(Device device, int code, BasicPrivateLabel bpl)
    {
        return StatusCode._getValue(device, code, FLD_iconName);
    }

    // ------------------------------------------------------------------------

    public static class Key
        extends DeviceRecord.DeviceKey<StatusCode>
    {
        public Key()
        {
            super();
        }
        /**
         * Lowercases the account and device IDs and maps null to an empty string. Empty IDs select
         * the account-wide or global rows.
         */
        public Key(String accountID, String deviceID, int statusCode)
        {
            super.setKeyValue(FLD_accountID , (accountID != null)? accountID.toLowerCase() : "");
            super.setKeyValue(FLD_deviceID  , (deviceID  != null)? deviceID.toLowerCase()  : "");
            super.setKeyValue(FLD_statusCode, statusCode);
        }
        public DBFactory<StatusCode> getFactory()
        {
            return StatusCode.getFactory();
        }
    }

}
