// SHELL: generated placeholder, to be replaced
package org.valletia.rule.tables;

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
import org.valletia.util.*;
import org.valletia.rule.*;
import org.valletia.rule.util.*;

public class GeoCorridorList extends AccountRecord<GeoCorridorList> {
    public static final String FLD_corridorID = "corridorID";
    public static final String FLD_sortID = "sortID";
    public static DBFactory<GeoCorridorList> getFactory() { return null; }
    public GeoCorridorList(GeoCorridorList.Key key) { }
    public List<GeoPoint> getGeoPoints(List<GeoPoint> list) { return null; }
    public int setGeoPoints(List<GeoPoint> list, int startNdx) { return 0; }
    public static class Key extends AccountRecord.AccountKey<GeoCorridorList> {
        public Key(String accountID, String corridorID, int sortID) { }
        public DBFactory<GeoCorridorList> getFactory() { return null; }
    }
}
