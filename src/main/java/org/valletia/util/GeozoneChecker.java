package org.valletia.util;

/**
*** Checks whether a point lies within an area given by a list of points
**/

public interface GeozoneChecker
{

    /**
    *** Returns true if the point is within the area of the points
    *** @param p         The point to check
    *** @param gp        The points of the area (e.g. a corridor path)
    *** @param radiusKM  The radius around the points (km)
    *** @return True if the point is within the area
    **/
    public boolean containsPoint(GeoPoint p, GeoPoint gp[], double radiusKM);

}
