// SHELL: generated placeholder, to be replaced
package org.valletia.util;

import java.util.*;
import java.io.*;
import java.lang.reflect.*;
import org.valletia.*;
import org.valletia.db.*;
import org.valletia.db.tables.*;
import org.valletia.dbtools.*;
import org.valletia.dbtypes.*;
import org.valletia.rule.*;
import org.valletia.rule.event.*;
import org.valletia.rule.selector.*;
import org.valletia.rule.tables.*;
import org.valletia.rule.*;
import org.valletia.rule.tables.*;
import org.valletia.rule.util.*;

public class GeoPoint {
    public static GeoPoint INVALID_GEOPOINT = null;
    public GeoPoint(double latitude, double longitude) { }
    public GeoPoint(String latLonStr) { }
    public static boolean isValid(double lat, double lon) { return false; }
    public static boolean isValid(GeoPoint gp) { return false; }
    public boolean isValid() { return false; }
    public double getLatitude() { return 0; }
    public double getLongitude() { return 0; }
    public double getLatitudeRadians() { return 0; }
    public double getLongitudeRadians() { return 0; }
    public double kilometersToPoint(GeoPoint gp) { return 0; }
    public double radiansToPoint(GeoPoint gp) { return 0; }
    public double headingToPoint(GeoPoint gp) { return 0; }
}
