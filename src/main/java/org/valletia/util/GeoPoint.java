package org.valletia.util;

import java.util.Locale;

/**
*** A point on the earth's surface (latitude/longitude in degrees).<br>
*** A point is valid when latitude is within -90..90, longitude within -180..180, and it is not
*** 0/0 (0/0 is how a missing point is stored).
**/

public class GeoPoint
{

    /* mean earth radius (km) */
    private static final double EARTH_RADIUS_KM     = 6371.0088;
    private static final double RADIANS             = Math.PI / 180.0;
    /* latitude and longitude both closer to 0 than this count as 0/0 */
    private static final double ZERO_EPSILON        = 0.000001;

    /**
    *** The invalid point (0/0)
    **/
    public static final GeoPoint INVALID_GEOPOINT   = new GeoPoint(0.0, 0.0);

    // ------------------------------------------------------------------------

    /**
    *** Returns true if the latitude/longitude is a valid point
    **/
    public static boolean isValid(double lat, double lon)
    {
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return false;
        } else
        if ((lat < -90.0) || (lat > 90.0) || (lon < -180.0) || (lon > 180.0)) {
            return false;
        } else
        if ((Math.abs(lat) < ZERO_EPSILON) && (Math.abs(lon) < ZERO_EPSILON)) {
            return false;
        } else {
            return true;
        }
    }

    /**
    *** Returns true if the GeoPoint is not null and valid
    **/
    public static boolean isValid(GeoPoint gp)
    {
        return (gp != null) && gp.isValid();
    }

    // ------------------------------------------------------------------------

    private double latitude  = 0.0;
    private double longitude = 0.0;

    /**
    *** Constructor
    *** @param latitude   The latitude (degrees)
    *** @param longitude  The longitude (degrees)
    **/
    public GeoPoint(double latitude, double longitude)
    {
        this.latitude  = latitude;
        this.longitude = longitude;
    }

    /**
    *** Constructor: parses "latitude/longitude" (e.g. "37.0/-122.0"); text that does not parse
    *** gives the invalid point 0/0
    **/
    public GeoPoint(String latLonStr)
    {
        String s = StringTools.trim(latLonStr);
        int p = s.indexOf('/');
        if (p > 0) {
            double lat = StringTools.parseDouble(s.substring(0,p), Double.NaN);
            double lon = StringTools.parseDouble(s.substring(p + 1), Double.NaN);
            if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                this.latitude  = lat;
                this.longitude = lon;
            }
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns true if this point is valid
    **/
    public boolean isValid()
    {
        return GeoPoint.isValid(this.latitude, this.longitude);
    }

    /**
    *** Returns the latitude (degrees)
    **/
    public double getLatitude()
    {
        return this.latitude;
    }

    /**
    *** Returns the longitude (degrees)
    **/
    public double getLongitude()
    {
        return this.longitude;
    }

    /**
    *** Returns the latitude (radians)
    **/
    public double getLatitudeRadians()
    {
        return this.latitude * RADIANS;
    }

    /**
    *** Returns the longitude (radians)
    **/
    public double getLongitudeRadians()
    {
        return this.longitude * RADIANS;
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the central angle (radians) between this point and the specified point (haversine)
    **/
    public double radiansToPoint(GeoPoint gp)
    {
        double lat1 = this.getLatitudeRadians(), lat2 = gp.getLatitudeRadians();
        double dLat = lat2 - lat1;
        double dLon = gp.getLongitudeRadians() - this.getLongitudeRadians();
        double a = Math.pow(Math.sin(dLat / 2.0), 2) +
            Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2.0), 2);
        return 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
    }

    /**
    *** Returns the great-circle distance (km) between this point and the specified point
    **/
    public double kilometersToPoint(GeoPoint gp)
    {
        return this.radiansToPoint(gp) * EARTH_RADIUS_KM;
    }

    /**
    *** Returns the initial heading (degrees, 0 = north, clockwise, 0..360) from this point to
    *** the specified point
    **/
    public double headingToPoint(GeoPoint gp)
    {
        double lat1 = this.getLatitudeRadians(), lat2 = gp.getLatitudeRadians();
        double dLon = gp.getLongitudeRadians() - this.getLongitudeRadians();
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        double deg = Math.atan2(y, x) / RADIANS;
        return (deg < 0.0)? (deg + 360.0) : deg;
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns this point as "latitude/longitude" (5 decimals)
    **/
    public String toString()
    {
        return String.format(Locale.US, "%.5f/%.5f", this.latitude, this.longitude);
    }

}
