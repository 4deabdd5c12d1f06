package org.valletia.rule.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.valletia.util.GeoPoint;
import org.valletia.util.GeozoneChecker;
import org.valletia.util.MethodAction;

/**
*** Corridor geometry: containment, distance travelled, direction of travel, meridian points
**/

public class GeoSegmentTest
{

    /* corridor path A(37/-122) -> B(37/-121.9) -> C(37.1/-121.9), radius 500 m */
    private static final GeoPoint PATH[] = {
        new GeoPoint(37.0, -122.0), new GeoPoint(37.0, -121.9), new GeoPoint(37.1, -121.9) };

    private static GeoSegment corridor()
    {
        return new GeoSegment(PATH, 500.0);
    }

    @Test
    public void corridorContainsAndDistanceTravelled()
        throws Throwable
    {
        // the checker GeoCorridor loads by class and method name
        GeozoneChecker gc = (GeozoneChecker)(new MethodAction("org.valletia.rule.util.GeoSegment", "getGeozoneChecker")).invoke();
        assertTrue(gc.containsPoint(new GeoPoint(37.003, -121.95), PATH, 0.5));
        assertFalse(gc.containsPoint(new GeoPoint(37.01, -121.95), PATH, 0.5));

        GeoSegment gs = corridor();

        // half way along the first segment
        double ab = new GeoPoint(37.0, -122.0).kilometersToPoint(new GeoPoint(37.0, -121.9));
        assertEquals(ab / 2.0, gs.kilometersTravelledToPoint(new GeoPoint(37.003, -121.95)), 0.05);
        // half way along the second segment: the whole first segment plus half the second
        double bc = new GeoPoint(37.0, -121.9).kilometersToPoint(new GeoPoint(37.1, -121.9));
        assertEquals(ab + bc / 2.0, gs.kilometersTravelledToPoint(new GeoPoint(37.05, -121.901)), 0.05);
        // a point outside the corridor has travelled nothing (it threw a NullPointerException)
        assertEquals(0.0, gs.kilometersTravelledToPoint(new GeoPoint(38.0, -120.0)), 0.0);
    }

    @Test
    public void directionOfTravel()
    {
        GeoSegment gs = corridor();
        GeoPoint p = new GeoPoint(37.001, -121.95);
        assertEquals( 1, GeoSegment.getDirectionOfTravel(p,  90.0, gs.getGeoPoints(), 0.5));
        assertEquals(-1, GeoSegment.getDirectionOfTravel(p, 270.0, gs.getGeoPoints(), 0.5));

        // a segment heading 359.95 degrees: vehicle heading 5 is forward, 175 is reverse
        GeoSegment north = new GeoSegment(new GeoPoint(37.0, -121.9), new GeoPoint(37.1, -121.9001), 500.0);
        assertEquals(359.95, north.getGeoPoint(0).headingToPoint(north.getGeoPoint(1)), 0.01);
        GeoPoint q = new GeoPoint(37.05, -121.9);
        assertEquals( 1, GeoSegment.getDirectionOfTravel(q,   5.0, north.getGeoPoints(), 0.5));
        assertEquals(-1, GeoSegment.getDirectionOfTravel(q, 175.0, north.getGeoPoints(), 0.5));
    }

    @Test
    public void geoVectorRoundTripOnMeridianAndLongitudeMinus90()
    {
        for (double lng : new double[] { 0.0, -90.0 }) {
            for (double lat = -89.75; lat < 90.0; lat += 0.5) {
                GeoPoint gp = new GeoVector(new GeoPoint(lat, lng)).getGeoPoint();
                assertTrue(gp.isValid(), lat + "/" + lng + " gave " + gp);
                assertEquals(lat, gp.getLatitude(), 1e-6);
                assertEquals(lng, gp.getLongitude(), 1e-5);
            }
        }
    }

    @Test
    public void copiesOfInvalidSegmentsAndVectorsStayInvalid()
    {
        // a one-point segment fails validation; its copy threw a NullPointerException
        GeoSegment one = new GeoSegment(new GeoPoint[] { new GeoPoint(37.0, -122.0) }, 500.0);
        assertFalse(((GeoSegment)one.clone()).isValid());
        // a vector without components, or from no point, was copied as a valid zero vector
        assertFalse(((GeoVector)new GeoVector().clone()).isValid());
        assertFalse(new GeoVector(new GeoVector((GeoPoint)null)).isValid());
        assertTrue(new GeoVector(new GeoVector(new GeoPoint(37.0, -122.0))).isValid());
    }

}
