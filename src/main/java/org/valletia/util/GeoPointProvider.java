package org.valletia.util;

/**
*** A source of a GeoPoint
**/

public interface GeoPointProvider
{

    /**
    *** Returns the GeoPoint
    **/
    public GeoPoint getGeoPoint();

}
