/*
 * Maps one row of the GeoCorridor table, keyed by account and corridor ID with a stored radius in
 * meters, and holds the corridor's centre-line points as an ordered run of GeoCorridorList child
 * rows read and written by sortID. getGeoPoints loads and caches those points, and setGeoPoints
 * deletes them through clearGeoPoints before inserting them again. containsPoint relies on a
 * GeozoneChecker fetched by reflection when getFactory first runs, and it throws if that lookup
 * failed. The static lookups and main read, create, list and delete corridors, with main working
 * as a command-line tool.
 */
package org.valletia.rule.tables;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.valletia.db.AccountRecord;
import org.valletia.db.DBConfig;
import org.valletia.db.tables.Account;
import org.valletia.dbtools.DBAlreadyExistsException;
import org.valletia.dbtools.DBConnection;
import org.valletia.dbtools.DBDelete;
import org.valletia.dbtools.DBException;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBNotFoundException;
import org.valletia.dbtools.DBProvider;
import org.valletia.dbtools.DBSelect;
import org.valletia.dbtools.DBWhere;
import org.valletia.rule.util.GeoSegment;
import org.valletia.util.GeoPoint;
import org.valletia.util.GeozoneChecker;
import org.valletia.util.I18N;
import org.valletia.util.ListTools;
import org.valletia.util.MethodAction;
import org.valletia.util.OrderedSet;
import org.valletia.util.Print;
import org.valletia.util.RTConfig;
import org.valletia.util.StringTools;

/**
* GeoCorridor is a corridor (or series of GeoSegments) that can be check to see
* if a specified GeoPoint exists within the volume defined by the corridor segment
* points, plus an additional radius extending from the center line.
**/

public class GeoCorridor
    extends AccountRecord<GeoCorridor>
{

    // ------------------------------------------------------------------------

    public static final double  MIN_RADIUS_METERS       = 5.0;
    /**
     * With MIN_RADIUS_METERS, these are meter bounds in the form getRadiusMeters(min,max) accepts;
     * for example getRadiusMeters(MIN_RADIUS_METERS, MAX_RADIUS_METERS) turns a stored radius of 2
     * into 5.0.
     */
    public static final double  MAX_RADIUS_METERS       = 3000.0;

    // ------------------------------------------------------------------------

    private static GeozoneChecker GeoSegmentChecker     = null;

    // ------------------------------------------------------------------------

    private List<GeoPoint> geoPointList                 = null;

    // ------------------------------------------------------------------------

    private static void initGeoCorridor()
    {
        // The checker is looked up lazily and at most once successfully; getFactory is the only
        // caller shown, so the checker stays null until the factory has been built.
        if (GeoSegmentChecker == null) {
            try {
                // Resolves GeoSegment.getGeozoneChecker by name through MethodAction and casts the
                // result, so a missing method or a failed call ends up in the catch below rather
                // than escaping.
                GeoSegmentChecker = (GeozoneChecker)(new MethodAction("org.valletia.rule.util.GeoSegment", "getGeozoneChecker")).invoke();
                Print.logDebug("Initialed GeoCorridor/GeoSegment ...");
            } catch (Throwable t) {
                Print.logDebug("GeoCorridor not supported.");
                // Any Throwable leaves the checker null, which makes isGeoCorridorSupported return
                // false and containsPoint throw a DBException.
                GeoSegmentChecker = null;
            }
        }
    }

    /**
     * True only after getFactory has run initGeoCorridor and the reflective lookup produced a
     * checker.
     */
    public static boolean isGeoCorridorSupported()
    {
        return (GeoSegmentChecker != null);
    }

    // ------------------------------------------------------------------------

    /* table name */
    public static final String _TABLE_NAME              = "GeoCorridor";
    /**
     * The logical name is passed through the provider's table-name translation, so the physical
     * table name may differ from _TABLE_NAME.
     */
    public static String TABLE_NAME() { return DBProvider._translateTableName(_TABLE_NAME); }

    /* field names */
    public static final String FLD_corridorID           = "corridorID";
    /**
     * Together with accountID, corridorID forms the primary key, and radius is stored as a whole
     * number of meters in an unsigned 32-bit column.
     */
    public static final String FLD_radius               = "radius";
    // ------------------------------------------------------------------------
    private static DBField FieldInfo[] = {
        // -- key fields
        newField_accountID(true),
        new DBField(FLD_corridorID          , String.class  , DBField.TYPE_CORR_ID()                , "GeoCorridor ID" , "key=true"),
        new DBField(FLD_radius              , Integer.TYPE  , DBField.TYPE_UINT32                   , "Radius Meters"  , "edit=2"),
        // -- --
        newField_displayName(),
        newField_description(),
        // -- standard edit fields
        newField_lastUpdateTime(),
        newField_lastUpdateUser(true),
        newField_creationTime(),
    };

    // ------------------------------------------------------------------------

    /* Factory constructor */
    private static DBFactory<GeoCorridor> factory = null;
    /**
     * Builds the factory on first use from FieldInfo with a primary key made of this class's Key.
     * Later calls return the same instance.
     */
    public static DBFactory<GeoCorridor> getFactory()
    {
        if (factory == null) {
            factory = DBFactory.createDBFactory(
                TABLE_NAME(),
                FieldInfo,
                DBFactory.KeyType.PRIMARY,
                GeoCorridor.class,
                GeoCorridor.Key.class,
                true, true); // editable, viewable
            // Registers Account as the parent table of this record.
            factory.addParentTable(Account.TABLE_NAME());
            // The radius-checker lookup is tied to factory creation, so code that needs
            // containsPoint must reach getFactory first, directly or through a Key.
            initGeoCorridor();
        }
        return factory;
    }

    /* Bean instance constructor */
    public GeoCorridor()
    {
        super();
    }

    /* database record constructor */
    public GeoCorridor(GeoCorridor.Key key)
    {
        super(key);
    }

    // ------------------------------------------------------------------------

    public static String getTableDescription(Locale loc)
    {
        // Looks up the localized description for the locale and falls back to the English text
        // given here when no entry exists.
        return I18N.getI18N(GeoCorridor.class, loc).getString(
            "GeoCorridor.description", 
            "This table defines Account GeoCorridors.");
    }

    // ------------------------------------------------------------------------

    public String getCorridorID()
    {
        // The stored ID is trimmed on read as well as on write.
        return StringTools.trim((String)this.getFieldValue(FLD_corridorID));
    }

    public void setCorridorID(String id)
    {
        this.setFieldValue(FLD_corridorID, StringTools.trim(id));
    }

    /**
     * Returns the stored integer radius widened to a double, with no clamping.
     */
    public double getRadiusMeters()
    {
        return this.getRadius();
    }

    /**
     * A negative bound turns off that side of the clamp. The minimum is tested first, so with min
     * 5 and max 3000 a radius of 2 gives 5.0, 4000 gives 3000.0 and 800 gives 800.0.
     */
    public double getRadiusMeters(double minMeters, double maxMeters)
    {
        double r = this.getRadius();
        if ((minMeters >= 0.0) && (r < minMeters)) {
            return minMeters;
        } else
        if ((maxMeters >= 0.0) && (r > maxMeters)) {
            return maxMeters;
        } else {
            return r;
        }
    }

    public double getRadiusKilometers()
    {
        // Divides by 1000.0 in floating point, so 1500 meters gives 1.5 rather than a truncated 1.
        return this.getRadius() / 1000.0;
    }

    public int getRadius()
    {
        Integer iv = (Integer)this.getFieldValue(FLD_radius);
        // A null field value, as on a record whose radius was never set, reads as 0.
        return (iv != null)? iv.intValue() : 0;
    }

    public void setRadius(int v)
    {
        this.setFieldValue(FLD_radius, v);
    }

    // ------------------------------------------------------------------------

    /**
    *** toString representation
    **/
    public String toString()
    {
        // Renders as "accountID/corridorID", the same form _fmtCorridorID builds.
        return this.getAccountID() + "/" + this.getCorridorID();
    }

    // ------------------------------------------------------------------------

    protected static DBSelect _getCorridorListSelect(String accountID, String corrID)
    {
        // A blank account or corridor ID gives null instead of a query, and getGeoPoints treats
        // that null as "no points".
        if (StringTools.isBlank(accountID)) {
            return null;
        }
        if (StringTools.isBlank(corrID)) {
            return null;
        }
        // The query targets the GeoCorridorList child table, where this corridor's points are
        // stored across one or more rows.
        DBSelect<GeoCorridorList> sel = new DBSelect<GeoCorridorList>(GeoCorridorList.getFactory());
        DBWhere dwh = sel.createDBWhere();
        sel.setWhere(dwh.WHERE_(dwh.AND(
            dwh.EQ(GeoCorridorList.FLD_accountID,accountID),
            dwh.EQ(GeoCorridorList.FLD_corridorID,corrID))));
        // Ordering by sortID returns the rows in the order setGeoPoints numbered them, so the
        // points come back in their original sequence.
        sel.setOrderByFields(GeoCorridorList.FLD_sortID);
        return sel;
    }

    /**
     * Returns the corridor's points in centre-line order, reading them from the database only when
     * the cache is empty. Callers get the cached list itself, not a copy.
     */
    public List<GeoPoint> getGeoPoints()
        throws DBException
    {

        /* already loaded? */
        if (this.geoPointList != null) {
            // A non-null cache is returned as is; clearGeoPoints resets it to null, which forces
            // the next call to read again.
            return this.geoPointList;
        }

        /* new vector */
        this.geoPointList = new Vector<GeoPoint>();
        // The new list is stored in the cache before the query runs, and each row's points are
        // appended to this same list.
        List<GeoPoint> rtn = this.geoPointList;

        /* select */
        String acctId = this.getAccountID();
        String corrId = this.getCorridorID();
        DBSelect geocorridorListSelect = _getCorridorListSelect(acctId,corrId);
        // With blank IDs nothing is queried and the empty list stays cached.
        if (geocorridorListSelect == null) {
            return rtn;
        }

        /* read corridor points */
        DBConnection dbc = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            dbc = DBConnection.getDefaultConnection();
            stmt = dbc.execute(geocorridorListSelect.toString());
            rs = stmt.getResultSet();
            while (rs.next()) {
                String accountID  = rs.getString(GeoCorridorList.FLD_accountID);
                String corridorID = rs.getString(GeoCorridorList.FLD_corridorID);
                int    sortID     = rs.getInt   (GeoCorridorList.FLD_sortID);
                // Each row is rebuilt as a GeoCorridorList from its key columns and then filled
                // from the full result row. Its getGeoPoints appends that row's points to rtn,
                // which keeps the sortID order.
                GeoCorridorList.Key gclKey = new GeoCorridorList.Key(accountID, corridorID, sortID);
                GeoCorridorList gcl = new GeoCorridorList(gclKey);
                gcl.setAllFieldValues(rs);
                gcl.getGeoPoints(rtn);
            }
        } catch (SQLException sqe) {
            throw new DBException("Get GeoCorridor List", sqe);
        } finally {
            // Each close is guarded on its own so a failure while closing the ResultSet cannot
            // stop the Statement from closing or the connection from being released.
            if (rs   != null) { try { rs.close();   } catch (Throwable t) {} }
            if (stmt != null) { try { stmt.close(); } catch (Throwable t) {} }
            DBConnection.release(dbc);
        }

        /* return list of points */
        return rtn;

    }

    /**
     * Deletes every GeoCorridorList row for this account and corridor ID and drops the cached
     * point list. The GeoCorridor row itself is left in place.
     */
    public void clearGeoPoints()
        throws DBException
    {
        String acctId = this.getAccountID();
        String corrId = this.getCorridorID();
        // The cache is dropped before the delete runs, so it is already empty if the delete
        // throws.
        this.geoPointList = null;
        DBConnection dbc = null;
        try {
            DBDelete del = new DBDelete(GeoCorridorList.getFactory());
            DBWhere dwh = del.createDBWhere();
            del.setWhere(dwh.WHERE_(dwh.AND(
                dwh.EQ(GeoCorridorList.FLD_accountID,acctId),
                dwh.EQ(GeoCorridorList.FLD_corridorID,corrId))));
            dbc = DBConnection.getDefaultConnection();
            // Runs the DELETE as a plain SQL update on the default connection, which is released
            // in the finally block.
            dbc.executeUpdate(del.toString());
        } catch (SQLException sqe) {
            throw new DBException("GeoCorridorList deletion", sqe);
        } finally {
            DBConnection.release(dbc);
        }
    }

    /**
     * Replaces all stored points. The old child rows are deleted first, then the given list is
     * written across new GeoCorridorList rows numbered from sortID 0. An empty or null list leaves
     * the corridor with no points.
     */
    public void setGeoPoints(List<GeoPoint> geoPoints)
        throws DBException
    {

        /* account/corridor id */
        String acctId = this.getAccountID();
        String corrId = this.getCorridorID();

        /* remove old entries */
        this.clearGeoPoints();

        /* add entries */
        if (!ListTools.isEmpty(geoPoints)) {
            // sortId numbers the child rows 0, 1, 2 and so on, and pointIx is the index of the
            // next point still to be stored.
            int sortId  = 0;
            int pointIx = 0;
            // Each pass fills one child row from pointIx onward; gcl.setGeoPoints returns the
            // index after the last point it took, and the loop ends once that index reaches the
            // list size.
            while (pointIx < geoPoints.size()) {
                GeoCorridorList.Key gclKey = new GeoCorridorList.Key(acctId, corrId, sortId++);
                GeoCorridorList gcl = new GeoCorridorList(gclKey);
                pointIx = gcl.setGeoPoints(geoPoints, pointIx);
                // Each row is inserted as soon as it is filled, so a failure partway through
                // leaves the rows inserted so far in the table.
                gcl.insert();
            }
        }

    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    public boolean containsPoint(GeoPoint gp)
        throws DBException
    {
        // Needs the reflective checker; if initGeoCorridor could not obtain one, the else branch
        // throws instead of returning a result.
        if (GeoSegmentChecker != null) {
            List<GeoPoint> gpl = this.getGeoPoints();
            // The checker takes an array, so the cached list is copied into one of exactly its
            // size.
            GeoPoint[] ga = gpl.toArray(new GeoPoint[gpl.size()]);
            // The checker gets the radius in kilometers; for example a stored radius of 250 meters
            // is passed as 0.25.
            double R = this.getRadiusKilometers();
            boolean inZone = GeoSegmentChecker.containsPoint(gp, ga, R);
            Print.logDebug("[" + this.getCorridorID() + "] Contains Point: " + inZone);
            return inZone;
        } else {
            throw new DBException("'GeoCorridor.containsPoint' not supported");
        }
    }

    /**
     * Sums the distances between consecutive points in stored order. For points A, B and C that
     * are 2 km and then 3 km apart, the result is 5.0.
     */
    public double getLengthKilometers()
        throws DBException
    {
        List<GeoPoint> gpl = this.getGeoPoints();
        int size = gpl.size();
        // With zero or one point there is no segment, so the length is 0.0.
        if (size <= 1) {
            return 0.0;
        }
        GeoPoint gpP = gpl.get(0);
        double len = 0.0;
        for (int p = 1; p < size; p++) {
            GeoPoint gpN = gpl.get(p);
            double dist = gpP.kilometersToPoint(gpN);
            // A segment whose distance is NaN adds nothing to the sum and logs a warning, and the
            // remaining segments are still summed.
            if (!Double.isNaN(dist)) {
                len += dist;
            } else {
                Print.logWarn("GeoCorridor contains invalid data: " + this);
            }
            // The previous point advances even after a NaN segment, so the next distance is
            // measured from this point.
            gpP = gpN;
        }
        return len;
    }

    public double getLengthMeters()
        throws DBException
    {
        // Kilometers times 1000, so 5.0 km becomes 5000.0 meters.
        return this.getLengthKilometers() * 1000.0;
    }

    // ------------------------------------------------------------------------

    /**
    *** Gets the direction of travel relative to this GeoCorridor.
    *** @param P   The current GeoPoint location
    *** @param hdg The current heading
    *** @return The direction of travel
    **/
    public int getDirectionOfTravel(GeoPoint P, double hdg)
        throws DBException
    {
        // Delegates to GeoSegment with the stored points and the radius in kilometers; calling
        // this can load the points from the database.
        return GeoSegment.getDirectionOfTravel(P, hdg, this.getGeoPoints(), this.getRadiusKilometers());
    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    public static class Key
        extends AccountRecord.AccountKey<GeoCorridor>
    {
        /**
         * No-argument form used by the factory; the key values are filled in later.
         */
        public Key() {
            super();
        }
        public Key(String accountID, String corridorID) {
            super();
            // Both IDs are lower-cased and a null becomes an empty string, so "Route1" and
            // "route1" give the same key.
            this.setKeyValue(GeoCorridor.FLD_accountID , ((accountID != null)? accountID.toLowerCase() : ""));
            this.setKeyValue(GeoCorridor.FLD_corridorID, ((corridorID != null)? corridorID.toLowerCase() : ""));
        }
        public DBFactory<GeoCorridor> getFactory() {
            // Ties this key to the GeoCorridor factory, which builds that factory and runs
            // initGeoCorridor on first use.
            return GeoCorridor.getFactory();
        }
    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    public void setCreationDefaultValues()
    {
        // this method is called immediately after this record is first created
        // and before it is saved for the first time.
    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    public static boolean exists(String accountId, String corrId)
        throws DBException
    {
        // A null ID returns false without touching the database. A blank but non-null ID still
        // goes to the lookup.
        if ((accountId == null) || (corrId == null)) {
            return false;
        } else {
            GeoCorridor.Key key = new GeoCorridor.Key(accountId, corrId);
            // Existence is decided by the lower-cased key that Key builds.
            return key.exists();
        }
    }

    /**
    *** Gets the GeoCorridor instance for the specified account/corridor-ID.
    *** If the GeoCorridor does not exist, null is returned.
    *** @param account The Account
    *** @param corrId  The corridor-ID
    *** @return The GeoCorridor instance, or null if it does not exist.
    **/
    public static GeoCorridor getGeoCorridor(Account account, String corrId)
        throws DBException
    {
        // A null account or ID gives null, the same result as a corridor that does not exist.
        if ((account == null) || (corrId == null)) {
            return null;
        } else {
            String acctId = account.getAccountID();
            GeoCorridor.Key key = new GeoCorridor.Key(acctId, corrId);
            if (key.exists()) {
                GeoCorridor gc = key.getDBRecord(true);
                // The caller's Account object is attached to the loaded record.
                gc.setAccount(account);
                return gc;
            }
            return null;
        }
    }

    /**
    *** Gets/Creates the GeoCorridor instance for the specified account/corridor-ID.
    *** If a new GeoCorridor is created, then only the referenced Account and
    *** Corridor-ID are set.  The caller should correctly initialize the new
    *** GeoCorridor instance before saving.
    *** @param account The Account
    *** @param corrId  The corridor-ID
    *** @param create  True to create a new GeoCorridor, false to read an existing one
    *** @return The GeoCorridor instance
    *** @throws DBNotFoundException If the GeoCorridor does not exist and was not created, or if
    ***         an Account or Corridor-ID was not specified.
    *** @throws DBAlreadyExistsException If the GeoCorridor exists but should not have.
    **/
    public static GeoCorridor getGeoCorridor(Account account, String corrId, boolean create)
        throws DBNotFoundException, DBAlreadyExistsException, DBException
    {
        // The four cases are: exists with create true throws DBAlreadyExistsException; exists with
        // create false returns the stored record; missing with create true returns a new unsaved
        // record; missing with create false throws DBNotFoundException.
        if (account == null) {
            throw new DBNotFoundException("Account not specified.");
        }
        String acctId = account.getAccountID();

        /* no Corridor-ID? */
        if (StringTools.isBlank(corrId)) {
            throw new DBNotFoundException("Corridor-ID not specified for account: " + acctId);
        }

        /* check GeoCorridor */
        GeoCorridor gc = null;
        GeoCorridor.Key key = new GeoCorridor.Key(acctId, corrId);
        if (key.exists()) {
            if (create) {
                throw new DBAlreadyExistsException("Corridor-ID already exists '" + key + "'");
            } else {
                // Reads through the two-argument lookup, which checks existence again. A null
                // result here means the row disappeared or could not be read, and that is reported
                // as a DBException.
                gc = GeoCorridor.getGeoCorridor(account, corrId);
                if (gc == null) {
                    throw new DBException("Unable to read existing Corridor-ID: " + key);
                }
                return gc;
            }
        } else {
            if (create) {
                // Corridor does not exist - create a new Corridor for the specified account.
                gc = key.getDBRecord();
                // The new record only has its key and account set. Nothing is written until the
                // caller saves it, as main does after setting the radius and points.
                gc.setAccount(account);
                // Called before the first save; the body of setCreationDefaultValues shown here is
                // empty.
                gc.setCreationDefaultValues();
                return gc;
            } else {
                throw new DBNotFoundException("Corridor-ID does not exists: " + key);
            }
        }

    }

    // ------------------------------------------------------------------------

    public static String[] getCorridorIDsForAccount(String accountID)
        throws DBException
    {
        // A blank account ID gives an empty array and runs no query.
        if (StringTools.isBlank(accountID)) {
            return new String[0];
        }

        /* where clause */
        DBWhere dwh = new DBWhere(GeoCorridor.getFactory());
        dwh.append(dwh.EQ(GeoCorridor.FLD_accountID,accountID));
        // Wraps the equality test on accountID in a complete WHERE clause string, which is then
        // handed to the select below.
        String where = dwh.WHERE(dwh.toString());

        /* select */
        DBSelect<GeoCorridor> sel = new DBSelect<GeoCorridor>(GeoCorridor.getFactory());
        sel.setWhere(where);
        // IDs are returned sorted by corridorID.
        sel.setOrderByFields(GeoCorridor.FLD_corridorID);
        return GeoCorridor.getCorridorIDs(sel);

    }

    /**
     * Runs any GeoCorridor select and collects the corridorID column from each returned row into
     * an array. A null select gives an empty array.
     */
    public static String[] getCorridorIDs(DBSelect<GeoCorridor> dsel)
        throws DBException
    {

        /* null? */
        if (dsel == null) {
            return new String[0];
        }

        /* read */
        OrderedSet<String> corridorIDList = new OrderedSet<String>(true);
        DBConnection dbc = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            dbc = DBConnection.getDefaultConnection();
            stmt = dbc.execute(dsel.toString());
            rs = stmt.getResultSet();
            while (rs.next()) {
                // Only the corridorID column is read; the other columns of each row are ignored.
                corridorIDList.add(rs.getString(GeoCorridor.FLD_corridorID));
            }
        } catch (SQLException sqe) {
            throw new DBException("Getting GeoCorridor ID List", sqe);
        } finally {
            if (rs   != null) { try { rs.close();   } catch (Throwable t) {} }
            if (stmt != null) { try { stmt.close(); } catch (Throwable t) {} }
            DBConnection.release(dbc);
        }

        /* return */
        return corridorIDList.toArray(new String[corridorIDList.size()]);

    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    private static String _fmtCorridorID(String accountID, String corridorID)
    {
        // Formats "accountID/corridorID" for log messages, the same form toString produces.
        return accountID + "/" + corridorID;
    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    private static final String ARG_ACCOUNT[]       = new String[] { "account", "acct"  };
    /**
     * Each array names a command-line option and its short alias, and RTConfig looks the value up
     * under these names.
     */
    private static final String ARG_CORRIDOR[]      = new String[] { "corridor", "corr" };
    private static final String ARG_RADIUS[]        = new String[] { "radius", "r"  };
    private static final String ARG_POINTS[]        = new String[] { "points", "pt" };
    private static final String ARG_DELETE[]        = new String[] { "delete"           };
    private static final String ARG_CREATE[]        = new String[] { "create"           };
    private static final String ARG_EDIT[]          = new String[] { "edit", "ed"       };
    private static final String ARG_EDITALL[]       = new String[] { "editall", "eda"   };
    private static final String ARG_LIST[]          = new String[] { "list"             };

    /**
     * Prints the option summary and always ends the process with exit status 1.
     */
    private static void usage()
    {
        Print.logInfo("Usage:");
        Print.logInfo("  java ... " + GeoCorridor.class.getName() + " {options}");
        Print.logInfo("Common Options:");
        Print.logInfo("  -account=<id>      Acount ID which owns Device");
        Print.logInfo("  -corridor=<id>     GeoCorridor ID to create/edit");
        Print.logInfo("  -radius=<meters>   Radius in meters");
        Print.logInfo("  -points=<pts>      GeoPoints (lat/lon,lat/lon,...)");
        Print.logInfo("  -list              List existing GeoCorridor");
        Print.logInfo("  -create            Create a new GeoCorridor");
        Print.logInfo("  -edit              Edit an existing (or newly created) GeoCorridor");
        Print.logInfo("  -delete            Delete specified GeoCorridor");
        System.exit(1);
    }

    /**
    *** Main entry point to manage/test the GeoCorridor table contents.
    *** @param argv The command-line arguments
    **/
    public static void main(String argv[])
    {
        // Loads database and runtime configuration from the command-line arguments before any
        // option is read.
        DBConfig.cmdLineInit(argv, true);  // main

        /* read arguments */
        String accountID    = RTConfig.getString(ARG_ACCOUNT , "");
        String corridorID   = RTConfig.getString(ARG_CORRIDOR, "");
        Account account = null;

        /* check account ID */
        if (StringTools.isBlank(accountID)) {
            // usage() exits the process, so the code below never runs with a blank account ID.
            Print.logError("Account-ID not specified."); 
            usage();
        }

        /* check account exists */
        try {
            // A missing account is a usage error with exit status 1, while a database failure
            // exits with status 99.
            account = Account.getAccount(accountID);
            if (account == null) {
                Print.logError("Account-ID does not exist: " + accountID);
                usage();
            }
        } catch (DBException dbe) {
            Print.logException("Error loading Account: " + accountID, dbe);
            System.exit(99);
        }

        /* check corridor ID */
        if (StringTools.isBlank(corridorID)) {
            Print.logError("Corridor-ID not specified."); 
            usage();
        }

        /* does corridor exist? */
        boolean exists = false;
        try {
            // The existence result decides the warnings and branches below, and the delete and
            // create steps then update it.
            exists = exists(accountID, corridorID);
        } catch (DBException dbe) {
            Print.logError("Error determining if GeoCorridor exists: " + _fmtCorridorID(accountID,corridorID));
            System.exit(99);
        }

        /* delete */
        int did = 0;
        // Delete comes first and always ends the process, so -delete together with -create or
        // -list runs only the delete.
        if (RTConfig.getBoolean(ARG_DELETE,false) && !accountID.equals("") && !corridorID.equals("")) {
            did++;
            if (!exists) {
                Print.logWarn("GeoCorridor does not exist: " + _fmtCorridorID(accountID,corridorID));
                Print.logWarn("Continuing with delete process ...");
            }
            try {
                GeoCorridor.Key rd = new GeoCorridor.Key(accountID,corridorID);
                // The true argument also deletes dependent records, as the call's own comment
                // says.
                rd.delete(true); // also delete dependencies
                Print.logInfo("GeoCorridor deleted: " + _fmtCorridorID(accountID,corridorID));
                exists = false;
            } catch (DBException dbe) {
                Print.logError("Error deleting GeoCorridor: " + _fmtCorridorID(accountID,corridorID));
                dbe.printException();
                System.exit(99);
            }
            // Exits with status 0 once the delete succeeds, even when the corridor did not exist
            // beforehand.
            System.exit(0);
        }

        /* create */
        if (RTConfig.getBoolean(ARG_CREATE,false)) {
            // Creation is skipped with a warning if the corridor already exists, and the branch
            // still counts as an action done.
            did++;
            if (exists) {
                Print.logWarn("GeoCorridor already exists: " + _fmtCorridorID(accountID,corridorID));
            } else {
                try {
                    boolean create = true;
                    // create=true returns a new unsaved record, or throws if another process
                    // created the corridor after the existence check.
                    GeoCorridor rd = GeoCorridor.getGeoCorridor(account, corridorID, create);
                    // -- radius
                    int radius = RTConfig.getInt(ARG_RADIUS, 1000/*meters*/);
                    // -- points
                    String pa[] = StringTools.split(RTConfig.getString(ARG_POINTS,""),',');
                    // The -points value is split on commas into "lat/lon" strings, and each one is
                    // parsed into a GeoPoint.
                    List<GeoPoint> gpl = new Vector<GeoPoint>();
                    for (int i = 0; i < pa.length; i++) {
                        GeoPoint gp = new GeoPoint(pa[i]);
                        // Strings that do not parse into a valid point are dropped without a
                        // message, so a bad -points value can produce a corridor with fewer points
                        // or none.
                        if (gp.isValid()) {
                            gpl.add(gp);
                        }
                    }
                    // -- set
                    rd.setRadius(radius);
                    // Child point rows are written here, before the GeoCorridor row itself is
                    // saved on the next line.
                    rd.setGeoPoints(gpl);
                    // --
                    rd.save();
                    // The radius defaults to 1000 meters when -radius is not given.
                    Print.logInfo("Created GeoCorridor: " + _fmtCorridorID(accountID,corridorID));
                    exists = true;
                } catch (DBException dbe) {
                    Print.logError("Error creating GeoCorridor: " + _fmtCorridorID(accountID,corridorID));
                    dbe.printException();
                    System.exit(99);
                }
            }
        }

        /* list */
        if (RTConfig.getBoolean(ARG_LIST,false)) {
            // Listing needs an existing corridor, either from before or created just above;
            // otherwise the process exits with status 99.
            did++;
            if (!exists) {
                Print.logWarn("GeoCorridor does not exist: " + _fmtCorridorID(accountID,corridorID));
                System.exit(99);
            } else {
                try {
                    boolean create = false;
                    GeoCorridor rd = GeoCorridor.getGeoCorridor(account, corridorID, create);
                    List<GeoPoint> geoPoints = rd.getGeoPoints();
                    Print.sysPrintln("GeoCorridor  : " + _fmtCorridorID(rd.getAccountID(),rd.getCorridorID()));
                    Print.sysPrintln("Description  : " + rd.getDescription());
                    Print.sysPrintln("Radius Meters: " + rd.getRadius());
                    for (GeoPoint gp : geoPoints) {
                        Print.sysPrintln("       Point : " + gp);
                    }
                } catch (DBException dbe) {
                    Print.logError("Error listing GeoCorridor: " + _fmtCorridorID(accountID,corridorID));
                    dbe.printException();
                    System.exit(99);
                }
                // Exits with status 0 after the listing.
                System.exit(0);
            }
        }

        /* nothing done? */
        if (did == 0) {
            // No recognised action was requested, so the usage text is printed and the process
            // exits with status 1.
            Print.logWarn("Missing options ...");
            usage();
        }

    }

    // ------------------------------------------------------------------------

}
