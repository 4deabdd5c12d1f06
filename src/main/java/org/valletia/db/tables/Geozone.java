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

public class Geozone extends AccountRecord<Geozone> {
    public static boolean exists(String accountID, String zoneID, int sortID) throws DBException { return false; }
    public static Geozone getGeozone(String accountID, String zoneID, GeoPoint gp, boolean isReverseGeocode) { return null; }
    public static Geozone getGeozone(String accountID, String zoneID, GeoPoint gp, String purposeID, boolean isReverseGeocode) { return null; }
    public static boolean containsPoint(Account account, String zoneID, GeoPoint gp) throws DBNotFoundException { return false; }
    public String getGeozoneID() { return null; }
    public boolean isDeviceInGroup(String deviceID) { return false; }
    public boolean isArrivalZone(String deviceID) { return false; }
    public boolean isDepartureZone(String deviceID) { return false; }
    public boolean containsPoint(GeoPoint gp) { return false; }
    public double getSpeedLimitKPH() { return 0; }
}
