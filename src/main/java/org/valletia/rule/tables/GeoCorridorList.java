/*
 * Stores a corridor path across several database rows, each keyed by account, corridor and sort
 * number and holding up to POINTS_PER_ROW points as comma-separated "lat/lon" text. A writer fills
 * one row per call to setGeoPoints, passing in the index the previous call returned, so
 * consecutive rows carry consecutive slices of the list. A reader rebuilds the path by passing one
 * list through getGeoPoints of each row in turn. The factory is built on first use and registers
 * the account and corridor tables as parents, and Key hands back that same factory.
 */
package org.valletia.rule.tables;

import java.util.List;
import java.util.Locale;

import org.valletia.db.AccountRecord;
import org.valletia.db.tables.Account;
import org.valletia.dbtools.DBFactory;
import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBProvider;
import org.valletia.util.GeoPoint;
import org.valletia.util.StringTools;

/**
*** <code>GeoCorridorList</code> table definition.
*** The points of a GeoCorridor, up to POINTS_PER_ROW per row, as "lat/lon,lat/lon,..."; the rows
*** of a corridor are read in sortID order.
**/

public class GeoCorridorList
    extends AccountRecord<GeoCorridorList>
{

    // ------------------------------------------------------------------------

    public static final int    POINTS_PER_ROW           = 10;

    public static final String _TABLE_NAME              = "GeoCorridorList";
    public static String TABLE_NAME() { return DBProvider._translateTableName(_TABLE_NAME); }

    /* field names */
    public static final String FLD_corridorID           = "corridorID";
    public static final String FLD_sortID               = "sortID";
    public static final String FLD_geoPoints            = "geoPoints";

    private static DBField FieldInfo[] = {
        newField_accountID(true),
        new DBField(FLD_corridorID  , String.class , DBField.TYPE_CORR_ID() , "GeoCorridor ID" , "key=true"),
        new DBField(FLD_sortID      , Integer.TYPE , DBField.TYPE_UINT32    , "Sort ID"        , "key=true"),
        new DBField(FLD_geoPoints   , String.class , DBField.TYPE_TEXT      , "GeoPoints"      , ""),
        newField_lastUpdateTime(),
        newField_creationTime(),
    };

    /* factory constructor */
    private static DBFactory<GeoCorridorList> factory = null;
    public static DBFactory<GeoCorridorList> getFactory()
    {
        // Built on the first call; later calls reuse it.
        if (factory == null) {
            factory = DBFactory.createDBFactory(
                TABLE_NAME(),
                FieldInfo,
                DBFactory.KeyType.PRIMARY,
                GeoCorridorList.class,
                GeoCorridorList.Key.class,
                false/*editable*/, false/*viewable*/);
            factory.addParentTable(Account.TABLE_NAME());
            factory.addParentTable(GeoCorridor.TABLE_NAME());
        }
        return factory;
    }

    /* Bean instance */
    public GeoCorridorList()
    {
        super();
    }

    /* database record */
    public GeoCorridorList(GeoCorridorList.Key key)
    {
        super(key);
    }

    // ------------------------------------------------------------------------

    public void setCreationDefaultValues()
    {
        super.setRuntimeDefaultValues();
    }

    /* appends the points of this row to the list */
    public List<GeoPoint> getGeoPoints(List<GeoPoint> list)
    {
        // A blank field yields no usable entries; text that does not parse becomes the 0/0 point,
        // which isValid rejects below, so bad entries are dropped rather than failing the read.
        String pts[] = StringTools.split(StringTools.trim(this.getFieldValue(FLD_geoPoints, "")), ',');
        for (String p : pts) {
            GeoPoint gp = new GeoPoint(p);
            if (gp.isValid()) {
                list.add(gp);
            }
        }
        return list;
    }

    /* stores the points from startNdx on (up to POINTS_PER_ROW); returns the index after them */
    public int setGeoPoints(List<GeoPoint> list, int startNdx)
    {
        // Example: with 23 points and startNdx 20, endNdx is min(23, 30) = 23, so points 20 to 22
        // are stored and 23 is returned.
        int endNdx = Math.min(list.size(), startNdx + POINTS_PER_ROW);
        StringBuffer sb = new StringBuffer();
        for (int i = startNdx; i < endNdx; i++) {
            GeoPoint gp = list.get(i);
            if (sb.length() > 0) { sb.append(","); }
            // Locale.US keeps '.' as the decimal mark, so ',' appears only between points and the
            // split in getGeoPoints still works.
            sb.append(String.format(Locale.US, "%.6f/%.6f", gp.getLatitude(), gp.getLongitude()));
        }
        this.setFieldValue(FLD_geoPoints, sb.toString());
        // When startNdx is already at or past the end, the row is stored empty and startNdx + 1 is
        // returned, so the returned index always moves forward by at least one.
        return Math.max(endNdx, startNdx + 1);
    }

    // ------------------------------------------------------------------------

    public static class Key
        extends AccountRecord.AccountKey<GeoCorridorList>
    {
        public Key()
        {
            super();
        }
        public Key(String accountID, String corridorID, int sortID)
        {
            // Account and corridor IDs are lower-cased and null becomes "", so the same ID given
            // in any case maps to the same key.
            super.setKeyValue(FLD_accountID , (accountID  != null)? accountID.toLowerCase()  : "");
            super.setKeyValue(FLD_corridorID, (corridorID != null)? corridorID.toLowerCase() : "");
            super.setKeyValue(FLD_sortID    , sortID);
        }
        public DBFactory<GeoCorridorList> getFactory()
        {
            return GeoCorridorList.getFactory();
        }
    }

}
