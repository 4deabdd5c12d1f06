/*
 * Defines the Geozone table and tests whether a location falls inside a zone. _getGeozones reads
 * an account's rows, optionally narrowed by zone, purpose and reverse-geocode flag, and orders
 * them by geozoneID then sortID. The static lookups walk that list and call the instance
 * containsPoint on each row, stopping at the first match. Each row tests the point on its own,
 * either as a circle around its first valid point or as a polygon through all its valid points. A
 * zone split over several sortID rows therefore matches when any of its rows matches. Arrival and
 * departure checks combine a row flag with the optional device group.
 */
package org.valletia.db.tables;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.valletia.db.AccountRecord;
import org.valletia.dbtools.DBConnection;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBNotFoundException;
import org.valletia.dbtools.DBProvider;
import org.valletia.util.GeoPoint;
import org.valletia.util.Print;
import org.valletia.util.StringTools;

/**
*** <code>Geozone</code> table definition.
*** A zone of an account: a point with a radius (zoneType 0: latitude1/longitude1, radius in
*** meters) or a polygon (zoneType 1: the valid points latitude1/longitude1 .. latitude8/longitude8).
*** A zone may span several rows (sortID) under one geozoneID.
**/

public class Geozone
    extends AccountRecord<Geozone>
{

    // ------------------------------------------------------------------------

    public static final int    TYPE_POINT_RADIUS        = 0;
    public static final int    TYPE_POLYGON             = 1;
    /**
     * Number of latitude/longitude column pairs per row. Both the field list and _getPoints loop
     * from 1 to MAX_POINTS, so changing it changes the table columns and the points read.
     */
    public static final int    MAX_POINTS               = 8;

    public static final String _TABLE_NAME              = "Geozone";
    public static String TABLE_NAME() { return DBProvider._translateTableName(_TABLE_NAME); }

    /* field names */
    public static final String FLD_geozoneID            = "geozoneID";
    public static final String FLD_sortID               = "sortID";
    public static final String FLD_zonePurposeID        = "zonePurposeID";
    public static final String FLD_reverseGeocode       = "reverseGeocode";
    public static final String FLD_arrivalZone          = "arrivalZone";
    public static final String FLD_departureZone        = "departureZone";
    public static final String FLD_groupID              = "groupID";          // DeviceGroup ("" = all devices)
    public static final String FLD_speedLimitKPH        = "speedLimitKPH";
    public static final String FLD_zoneType             = "zoneType";
    public static final String FLD_radius               = "radius";           // meters
    public static final String FLD_latitude_            = "latitude";         // + 1..8
    public static final String FLD_longitude_           = "longitude";        // + 1..8

    /**
     * Built once when the class loads. The key columns accountID, geozoneID and sortID come first,
     * then the zone columns, the point pairs and the audit fields.
     */
    private static DBField FieldInfo[] = _fieldInfo();
    private static DBField[] _fieldInfo()
    {
        List<DBField> f = new ArrayList<DBField>();
        f.add(newField_accountID(true));
        f.add(new DBField(FLD_geozoneID     , String.class , DBField.TYPE_STRING(32) , "Geozone ID"          , "key=true"));
        f.add(new DBField(FLD_sortID        , Integer.TYPE , DBField.TYPE_UINT32     , "Sort ID"             , "key=true"));
        f.add(newField_description());
        f.add(new DBField(FLD_zonePurposeID , String.class , DBField.TYPE_STRING(32) , "Purpose ID"          , "edit=2"));
        f.add(new DBField(FLD_reverseGeocode, Boolean.TYPE , DBField.TYPE_BOOLEAN    , "Reverse Geocode"     , "edit=2"));
        f.add(new DBField(FLD_arrivalZone   , Boolean.TYPE , DBField.TYPE_BOOLEAN    , "Arrival Zone"        , "edit=2"));
        f.add(new DBField(FLD_departureZone , Boolean.TYPE , DBField.TYPE_BOOLEAN    , "Departure Zone"      , "edit=2"));
        f.add(new DBField(FLD_groupID       , String.class , DBField.TYPE_STRING(32) , "Device Group"        , "edit=2"));
        f.add(new DBField(FLD_speedLimitKPH , Double.TYPE  , DBField.TYPE_DOUBLE     , "Speed Limit KPH"     , "edit=2 format=#0.0"));
        f.add(new DBField(FLD_zoneType      , Integer.TYPE , "UINT16"                , "Zone Type"           , "edit=2"));
        f.add(new DBField(FLD_radius        , Integer.TYPE , DBField.TYPE_UINT32     , "Radius Meters"       , "edit=2"));
        // Generates latitude1/longitude1 through latitude8/longitude8 in pair order. These
        // suffixed names must match the names _getPoints reads.
        for (int i = 1; i <= MAX_POINTS; i++) {
            f.add(new DBField(FLD_latitude_  + i, Double.TYPE, DBField.TYPE_DOUBLE, "Latitude #"  + i, "edit=2 format=#0.00000"));
            f.add(new DBField(FLD_longitude_ + i, Double.TYPE, DBField.TYPE_DOUBLE, "Longitude #" + i, "edit=2 format=#0.00000"));
        }
        f.add(newField_lastUpdateTime());
        f.add(newField_lastUpdateUser(true));
        f.add(newField_creationTime());
        return f.toArray(new DBField[f.size()]);
    }

    /* factory constructor */
    private static DBFactory<Geozone> factory = null;
    /**
     * Creates the factory on the first call and caches it in the static field. It registers
     * Account as the parent table of Geozone.
     */
    public static DBFactory<Geozone> getFactory()
    {
        if (factory == null) {
            factory = DBFactory.createDBFactory(
                TABLE_NAME(),
                FieldInfo,
                DBFactory.KeyType.PRIMARY,
                Geozone.class,
                Geozone.Key.class,
                true/*editable*/, true/*viewable*/);
            factory.addParentTable(Account.TABLE_NAME());
        }
        return factory;
    }

    /* Bean instance */
    public Geozone()
    {
        super();
    }

    /* database record */
    public Geozone(Geozone.Key key)
    {
        super(key);
    }

    // ------------------------------------------------------------------------

    public void setCreationDefaultValues()
    {
        // New zones count for both arrival and departure until edited. The runtime defaults of the
        // parent record are applied after these two flags.
        this.setFieldValue(FLD_arrivalZone  , true);
        this.setFieldValue(FLD_departureZone, true);
        super.setRuntimeDefaultValues();
    }

    public String getGeozoneID()
    {
        // Trimmed, so stray spaces in the stored key do not appear in toString or in callers'
        // comparisons.
        return StringTools.trim(this.getFieldValue(FLD_geozoneID, ""));
    }

    public String toString()
    {
        return this.getAccountID() + "/" + this.getGeozoneID();
    }

    public double getSpeedLimitKPH()
    {
        return this.getFieldValue(FLD_speedLimitKPH, 0.0);
    }

    private boolean _getBoolean(String fld)
    {
        // A null (unset) field value reads as false.
        Boolean v = (Boolean)this.getFieldValue(fld);
        return (v != null) && v.booleanValue();
    }

    /* true if the zone applies to the device: no group, or the device is in its group */
    public boolean isDeviceInGroup(String deviceID)
    {
        // A group ID that is blank after trimming applies the zone to every device, with no group
        // lookup.
        String groupID = StringTools.trim(this.getFieldValue(FLD_groupID, ""));
        if (groupID.equals("")) {
            return true;
        }
        return DeviceGroup.isDeviceInDeviceGroup(this.getAccountID(), groupID, deviceID);
    }

    /* true if arrivals at this zone count for the device */
    public boolean isArrivalZone(String deviceID)
    {
        // The flag is checked first, so the device-group lookup runs only when the flag is set;
        // the same holds for departures.
        return this._getBoolean(FLD_arrivalZone) && this.isDeviceInGroup(deviceID);
    }

    /* true if departures from this zone count for the device */
    public boolean isDepartureZone(String deviceID)
    {
        return this._getBoolean(FLD_departureZone) && this.isDeviceInGroup(deviceID);
    }

    // ------------------------------------------------------------------------

    /* the valid points of this row */
    private List<GeoPoint> _getPoints()
    {
        // Invalid pairs are skipped rather than ending the scan, so the list keeps only the valid
        // pairs in column order. Index 0 is the first valid pair, which need not be latitude1.
        List<GeoPoint> pts = new ArrayList<GeoPoint>();
        for (int i = 1; i <= MAX_POINTS; i++) {
            double lat = this.getFieldValue(FLD_latitude_  + i, 0.0);
            double lon = this.getFieldValue(FLD_longitude_ + i, 0.0);
            if (GeoPoint.isValid(lat, lon)) {
                pts.add(new GeoPoint(lat, lon));
            }
        }
        return pts;
    }

    /* true if the point lies in this zone (within the radius, or inside the polygon) */
    public boolean containsPoint(GeoPoint gp)
    {
        // Invalid points never match, and neither does a row with no valid point.
        if (!GeoPoint.isValid(gp)) {
            return false;
        }
        List<GeoPoint> pts = this._getPoints();
        if (pts.isEmpty()) {
            return false;
        }
        // Any zoneType other than TYPE_POLYGON, including unknown values, is treated as
        // point-radius.
        int type = this.getFieldValue(FLD_zoneType, TYPE_POINT_RADIUS);
        if (type == TYPE_POLYGON) {
            // A polygon needs at least three valid vertices to enclose an area.
            if (pts.size() < 3) {
                return false;
            }
            // ray casting on latitude/longitude
            boolean inside = false;
            double y = gp.getLatitude(), x = gp.getLongitude();
            // j trails i, starting at the last vertex. Each edge (j,i) is therefore visited once,
            // including the closing edge from the last vertex back to the first.
            for (int i = 0, j = pts.size() - 1; i < pts.size(); j = i++) {
                double yi = pts.get(i).getLatitude(), xi = pts.get(i).getLongitude();
                double yj = pts.get(j).getLatitude(), xj = pts.get(j).getLongitude();
                // Counts crossings of a ray running toward larger longitude; an odd count means
                // inside. The first test short-circuits when both ends lie on the same side, so
                // the division never runs with yj equal to yi. Example: take vertices
                // (10,10),(10,20),(20,20),(20,10) as lat,lon and the point (15,15). Only edge
                // (20,20)-(10,20) gives 15 < 20, which is one crossing, so the point is inside.
                if (((yi > y) != (yj > y)) && (x < ((xj - xi) * (y - yi) / (yj - yi) + xi))) {
                    inside = !inside;
                }
            }
            return inside;
        } else {
            // Example: a first point 0.25 km away gives 250 m, inside a 300 m radius. A radius of
            // 0 matches only a distance of exactly 0.
            double radiusM = this.getFieldValue(FLD_radius, 0);
            return ((pts.get(0).kilometersToPoint(gp) * 1000.0) <= radiusM);
        }
    }

    // ------------------------------------------------------------------------

    /* the zone rows of the account (of one zone, one purpose, reverse-geocode zones only, if given) */
    static List<Geozone> _getGeozones(String accountID, String zoneID, String purposeID, boolean isReverseGeocode)
        throws DBException
    {
        List<Geozone> list = new ArrayList<Geozone>();
        // A blank account returns an empty list without touching the database.
        if (StringTools.isBlank(accountID)) {
            return list;
        }
        List<Object> args = new ArrayList<Object>();
        StringBuffer sql = new StringBuffer("SELECT * FROM " + Geozone.TABLE_NAME() + " WHERE " + FLD_accountID + "=?");
        // Account and zone IDs are lowercased to match how Key stores them. The purpose ID is
        // bound exactly as given.
        args.add(accountID.toLowerCase());
        if (!StringTools.isBlank(zoneID)) {
            sql.append(" AND " + FLD_geozoneID + "=?");
            args.add(zoneID.toLowerCase());
        }
        if (!StringTools.isBlank(purposeID)) {
            sql.append(" AND " + FLD_zonePurposeID + "=?");
            args.add(purposeID);
        }
        // When the flag is false, no reverse-geocode condition is added, so rows with either
        // setting are returned.
        if (isReverseGeocode) {
            sql.append(" AND " + FLD_reverseGeocode + "!=0");
        }
        // This ordering makes getGeozone's first match deterministic. It also keeps the rows of
        // one zone together in sortID order.
        sql.append(" ORDER BY " + FLD_geozoneID + "," + FLD_sortID);
        DBConnection dbc = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            dbc = DBConnection.getDefaultConnection();
            stmt = dbc.prepare(sql.toString(), args);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each row gets its own Key from the result columns, and then its field values are
                // loaded from the same row.
                Geozone.Key key = new Geozone.Key(rs.getString(FLD_accountID), rs.getString(FLD_geozoneID), rs.getInt(FLD_sortID));
                Geozone gz = new Geozone(key);
                gz.setAllFieldValues(rs);
                list.add(gz);
            }
        } catch (SQLException sqe) {
            // SQL failures surface as DBException. The finally block still releases the
            // connection, statement and result set.
            throw new DBException("Geozone list", sqe);
        } finally {
            DBConnection.release(dbc, stmt, rs);
        }
        return list;
    }

    /* true if the zone exists (any sortID if sortID < 0) */
    public static boolean exists(String accountID, String zoneID, int sortID)
        throws DBException
    {
        if (StringTools.isBlank(accountID) || StringTools.isBlank(zoneID)) {
            return false;
        }
        // A non-negative sortID checks one exact row. A negative sortID queries for any row of the
        // zone.
        if (sortID >= 0) {
            return (new Geozone.Key(accountID, zoneID, sortID)).exists();
        }
        return !Geozone._getGeozones(accountID, zoneID, null, false).isEmpty();
    }

    /* the first zone of the account containing the point (of zone 'zoneID' if given) */
    public static Geozone getGeozone(String accountID, String zoneID, GeoPoint gp, boolean isReverseGeocode)
    {
        return Geozone.getGeozone(accountID, zoneID, gp, null, isReverseGeocode);
    }

    /**
    *** Gets the first zone of the account (by geozoneID, sortID) containing the point, restricted
    *** to zone 'zoneID' and purpose 'purposeID' if given, and to reverse-geocode zones if
    *** 'isReverseGeocode'. Returns null if none.
    **/
    public static Geozone getGeozone(String accountID, String zoneID, GeoPoint gp, String purposeID, boolean isReverseGeocode)
    {
        try {
            // Rows are tested in geozoneID, sortID order, so the returned row is the first match
            // in that order.
            for (Geozone gz : Geozone._getGeozones(accountID, zoneID, purposeID, isReverseGeocode)) {
                if (gz.containsPoint(gp)) {
                    return gz;
                }
            }
        } catch (DBException dbe) {
            // A read failure is logged and reported as null, the same result as when no zone
            // matches.
            Print.logError("Unable to read Geozones: " + dbe);
        }
        return null;
    }

    /* true if a row of the zone contains the point; DBNotFoundException if the zone does not exist */
    public static boolean containsPoint(Account account, String zoneID, GeoPoint gp)
        throws DBNotFoundException
    {
        // A null account gives a null accountID. _getGeozones answers that with an empty list, so
        // the call ends in DBNotFoundException.
        String accountID = (account != null)? account.getAccountID() : null;
        List<Geozone> zones;
        try {
            // A blank zoneID skips the query and ends in DBNotFoundException below.
            zones = StringTools.isBlank(zoneID)? new ArrayList<Geozone>() : Geozone._getGeozones(accountID, zoneID, null, false);
        } catch (DBException dbe) {
            // A read failure returns false instead of throwing, so callers cannot tell it from a
            // point outside the zone.
            Print.logError("Unable to read Geozone " + accountID + "/" + zoneID + ": " + dbe);
            return false;
        }
        if (zones.isEmpty()) {
            throw new DBNotFoundException("Geozone does not exist: " + accountID + "/" + zoneID);
        }
        for (Geozone gz : zones) {
            if (gz.containsPoint(gp)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------

    public static class Key
        extends AccountRecord.AccountKey<Geozone>
    {
        public Key()
        {
            super();
        }
        /**
         * Lowercases the account and zone IDs and maps null to an empty string, so lookups match
         * whatever case the caller uses.
         */
        public Key(String accountID, String zoneID, int sortID)
        {
            super.setKeyValue(FLD_accountID, (accountID != null)? accountID.toLowerCase() : "");
            super.setKeyValue(FLD_geozoneID, (zoneID    != null)? zoneID.toLowerCase()    : "");
            super.setKeyValue(FLD_sortID   , sortID);
        }
        public DBFactory<Geozone> getFactory()
        {
            return Geozone.getFactory();
        }
    }

}
