/*
 * Checks geozone lookups against two zones stored for one account: a 1000 m point-radius depot
 * limited to group 'fleet' and to arrivals, and a triangular park marked for reverse geocoding.
 * The registered extension creates the account, device d1 and the zone and group rows before the
 * tests and deletes them after, so both tests read the same fixed rows.
 */
package org.valletia.db.tables;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.valletia.dbtools.DBNotFoundException;
import org.valletia.util.GeoPoint;

public class GeozoneTest
{

    /**
     * Account ID spliced into every INSERT below and deleted again by the extension after all
     * tests.
     */
    private static final String ACCT = "t_zone";

    /**
     * Must be static, because JUnit calls the class-level callbacks of a registered extension only
     * for static fields.
     */
    @RegisterExtension
    static final TablesTestSupport.TestAccount ACCOUNT = new TablesTestSupport.TestAccount(ACCT, "d1",
        // point-radius zone, 1000 m, for group 'fleet' only, arrivals only
        "INSERT INTO Geozone (accountID,geozoneID,sortID,description,zonePurposeID,arrivalZone,departureZone,groupID,zoneType,radius,latitude1,longitude1)" +
        " VALUES ('" + ACCT + "','depot',0,'Depot','yard',1,0,'fleet',0,1000,37.0,-122.0)",
        // polygon zone (a triangle), reverse-geocoded
        "INSERT INTO Geozone (accountID,geozoneID,sortID,description,reverseGeocode,zoneType,latitude1,longitude1,latitude2,longitude2,latitude3,longitude3)" +
        " VALUES ('" + ACCT + "','park',0,'Park',1,1,38.0,-121.0,38.0,-120.0,39.0,-120.5)",
        "INSERT INTO DeviceGroup (accountID,groupID) VALUES ('" + ACCT + "','fleet')",
        "INSERT INTO DeviceList (accountID,groupID,deviceID) VALUES ('" + ACCT + "','fleet','d1')");

    @Test
    public void pointRadiusAndPolygonLookups() throws Exception
    {
        // 0.005 degrees of latitude times about 111.2 km per degree gives about 556 m, inside the
        // 1000 m radius; 0.010 degrees gives about 1112 m, outside it.
        GeoPoint nearDepot = new GeoPoint(37.005, -122.0);  // ~556 m from the center
        GeoPoint farDepot  = new GeoPoint(37.010, -122.0);  // ~1112 m
        // At latitude 38.3 the triangle spans longitudes -120.85 to -120.15, so -120.5 lies
        // inside; at 38.9 it spans -120.55 to -120.45, so -120.9 lies outside.
        GeoPoint inPark    = new GeoPoint(38.3, -120.5);
        GeoPoint outPark   = new GeoPoint(38.9, -120.9);
        assertEquals("depot", Geozone.getGeozone(ACCT, null, nearDepot, null, false).getGeozoneID());
        assertEquals("depot", Geozone.getGeozone(ACCT, null, nearDepot, "yard", false).getGeozoneID());
        // The depot's zonePurposeID is 'yard', so the purpose 'other' matches no zone.
        assertNull(Geozone.getGeozone(ACCT, null, nearDepot, "other", false));
        assertNull(Geozone.getGeozone(ACCT, null, farDepot, null, false));
        assertEquals("Park", Geozone.getGeozone(ACCT, null, inPark, true).getDescription());
        assertNull(Geozone.getGeozone(ACCT, null, nearDepot, true)); // depot is not reverse-geocoded
        assertNull(Geozone.getGeozone(ACCT, "park", outPark, null, false));
        Account acct = Account.getAccount(ACCT);
        assertTrue(Geozone.containsPoint(acct, "park", inPark));
        assertFalse(Geozone.containsPoint(acct, "depot", farDepot));
        assertThrows(DBNotFoundException.class, () -> Geozone.containsPoint(acct, "nosuch", inPark));
        // The depot row's sortID is 0; the calls with -1 and 0 find it and the call with 1 does
        // not.
        assertTrue(Geozone.exists(ACCT, "depot", -1) && Geozone.exists(ACCT, "depot", 0) && !Geozone.exists(ACCT, "depot", 1));
        // the 'geozone' identifier: the event's zone description by ID, "" for an unknown zone
        EventData ev = new EventData.Key(ACCT, "d1", 1000L, 0xF020).getDBRecord();
        ev.setGeozoneID("park");
        assertEquals("Park", ev.getGeozoneDescription());
        ev.setGeozoneID("nosuch");
        assertEquals("", ev.getGeozoneDescription());
    }

    @Test
    public void arrivalDepartureAndDeviceGroup() throws Exception
    {
        Geozone depot = Geozone.getGeozone(ACCT, "depot", new GeoPoint(37.0, -122.0), null, false);
        // d1 is listed in group 'fleet' through DeviceList; d2 has no row in any table.
        assertTrue(depot.isDeviceInGroup("d1") && !depot.isDeviceInGroup("d2"));
        assertTrue(depot.isArrivalZone("d1") && !depot.isDepartureZone("d1"));
        assertFalse(depot.isArrivalZone("d2"));
        assertTrue(DeviceGroup.getDeviceGroupsForDevice(ACCT, "d1").containsAll(java.util.List.of("*", "fleet")));
        assertTrue(DeviceGroup.isDeviceInDeviceGroup(ACCT, "*", "d2"));
        assertNotNull(DeviceGroup.getDeviceGroup(Account.getAccount(ACCT), "fleet"));
    }

}
