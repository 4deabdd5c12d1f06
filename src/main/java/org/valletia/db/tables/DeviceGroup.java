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

public class DeviceGroup extends GroupRecord<DeviceGroup> {
    public static Collection<String> getDeviceGroupsForDevice(String accountID, String deviceID) throws DBException { return null; }
    public static boolean isDeviceInDeviceGroup(String accountID, String groupID, String deviceID) { return false; }
    public static DeviceGroup getDeviceGroup(Account account, String groupID) throws DBException { return null; }
}
