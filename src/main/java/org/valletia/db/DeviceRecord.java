// SHELL: generated placeholder, to be replaced
package org.valletia.db;

import java.util.*;
import java.io.*;
import java.lang.reflect.*;
import org.valletia.*;
import org.valletia.db.tables.*;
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

public abstract class DeviceRecord<RT> extends AccountRecord<RT> {
    public static final String FLD_deviceID = "deviceID";
    public static DBField newField_deviceID(boolean key) { return null; }
    public DeviceRecord() { }
    public DeviceRecord(DBRecordKey<RT> key) { }
    public String getDeviceID() { return null; }
    public void setDeviceID(String deviceID) { }
    public Device getDevice() { return null; }
    public void setDevice(Device device) { }
    public abstract static class DeviceKey<RT> extends AccountRecord.AccountKey<RT> {
        public DeviceKey() { }
    }
}
