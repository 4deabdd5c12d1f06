/*
 * Runs the corridor console job to create, list and delete a corridor, checking both its table and
 * its point-row table by SQL. Then works through the record API: saves twelve points and reads
 * them back in order. Finally tests containment and direction of travel on the first segment, and
 * deletes the corridor together with its point rows.
 */
package org.valletia.rule.tables;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.valletia.db.tables.Account;
import org.valletia.db.tables.TablesTestSupport;
import org.valletia.util.GeoPoint;

public class GeoCorridorTest
{

    private static final String ACCT = "t_corr";

    @RegisterExtension
    static final TablesTestSupport.TestAccount ACCOUNT = new TablesTestSupport.TestAccount(ACCT, "d1");

    @Test
    public void createListDeleteJob() throws Exception
    {
        String a = "-account=" + ACCT, c = "-corridor=hwy1";
        // Points are given as latitude/longitude pairs separated by commas, with a radius of 500
        // meters.
        String out = TablesTestSupport.run(null, GeoCorridor.class, a, c, "-create", "-radius=500", "-points=37.0/-122.0,37.0/-121.9,37.1/-121.9");
        assertTrue(out.startsWith("exit=0") && out.contains("Created GeoCorridor: " + ACCT + "/hwy1"), out);
        out = TablesTestSupport.run(null, GeoCorridor.class, a, c, "-list");
        assertTrue(out.startsWith("exit=0"), out);
        assertTrue(out.contains("Radius Meters: 500"), out);
        // Each point is listed with five decimals, one per line.
        assertTrue(out.contains("Point : 37.00000/-122.00000\n") && out.contains("Point : 37.00000/-121.90000\n") &&
            out.contains("Point : 37.10000/-121.90000\n"), out);
        // Three points take a single GeoCorridorList row.
        assertEquals("1", TablesTestSupport.query("SELECT COUNT(*) FROM GeoCorridorList WHERE accountID='" + ACCT + "'").get(0));
        out = TablesTestSupport.run(null, GeoCorridor.class, a, c, "-delete");
        assertTrue(out.startsWith("exit=0"), out);
        // Deleting the corridor also removes its GeoCorridorList rows.
        assertEquals("0", TablesTestSupport.query("SELECT COUNT(*) FROM GeoCorridor WHERE accountID='" + ACCT + "'").get(0));
        assertEquals("0", TablesTestSupport.query("SELECT COUNT(*) FROM GeoCorridorList WHERE accountID='" + ACCT + "'").get(0));
    }

    @Test
    public void containmentDirectionAndPointRows() throws Exception
    {
        GeoCorridor.getFactory();
        Account acct = Account.getAccount(ACCT);
        GeoCorridor gc = GeoCorridor.getGeoCorridor(acct, "route", true);
        gc.setRadius(500);
        List<GeoPoint> pts = new ArrayList<GeoPoint>();
        pts.add(new GeoPoint(37.0, -122.0));
        pts.add(new GeoPoint(37.0, -121.9));
        for (int i = 1; i <= 10; i++) { // 12 points: two GeoCorridorList rows
            // Adds latitudes 37.01 to 37.10 in steps of 0.01 along longitude -121.9.
            pts.add(new GeoPoint(37.0 + i * 0.01, -121.9));
        }
        gc.setGeoPoints(pts);
        gc.save();
        assertEquals("2", TablesTestSupport.query("SELECT COUNT(*) FROM GeoCorridorList WHERE accountID='" + ACCT + "'").get(0));

        /* reread: the points come back in order */
        GeoCorridor rd = GeoCorridor.getGeoCorridor(acct, "route");
        List<GeoPoint> back = rd.getGeoPoints();
        assertEquals(12, back.size());
        // Index 11 is the last added point, 37.0 + 10 * 0.01 = 37.10; index 1 is the second point,
        // still at 37.0.
        assertEquals(37.10, back.get(11).getLatitude(), 1e-9);
        assertEquals(37.0 , back.get(1).getLatitude(), 1e-9);

        /* containment and direction along the first segment (heading east) */
        assertTrue(rd.containsPoint(new GeoPoint(37.003, -121.95)));
        assertFalse(rd.containsPoint(new GeoPoint(37.01, -121.95)));
        // Heading 90 follows the segment's eastward direction and gives 1; heading 270 opposes it
        // and gives -1.
        assertEquals( 1, rd.getDirectionOfTravel(new GeoPoint(37.003, -121.95),  90.0));
        assertEquals(-1, rd.getDirectionOfTravel(new GeoPoint(37.003, -121.95), 270.0));

        // Deleting through the key with true also removes the corridor's point rows, as the count
        // shows.
        new GeoCorridor.Key(ACCT, "route").delete(true);
        assertEquals("0", TablesTestSupport.query("SELECT COUNT(*) FROM GeoCorridorList WHERE accountID='" + ACCT + "'").get(0));
    }

}
