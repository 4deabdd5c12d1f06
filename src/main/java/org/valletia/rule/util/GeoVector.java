package org.valletia.rule.util;

import org.valletia.util.GeoPoint;
import org.valletia.util.GeoPointProvider;

/**
*** Basic GeoVector for representing a position on the earth's surface.  This 
*** class also contains methods for various basic vector manipulation.
**/

public class GeoVector
    implements Cloneable, GeoPointProvider
{

    /* static */
    private static double RADIANS = (Math.PI / 180.0);
    /**
     * Dot products smaller than this are snapped to 0. This makes a point lying on a great circle
     * yield exactly pi/2 from acos in _radiansToGreatCircle.
     */
    private static double EPSILON = 1.0e-9;

    /* square */
    private static double SQ(double v) { 
        return v * v;
    }

    // ------------------------------------------------------------------------

    private double X = 0.0;
    private double Y = 0.0;
    private double Z = 0.0;
    /**
     * NaN by default, so a vector built with no components, or from a null or invalid GeoPoint,
     * reports invalid even though X/Y/Z are 0.
     */
    private boolean isNaN = true;

    // ------------------------------------------------------------------------

    /**
    *** Default Constructor
    **/
    public GeoVector() {
        this.isNaN = true;
    }

    /**
    *** Construct GeoVector from a GeoPoint
    *** @param p The GeoPoint used to initialize this GeoVector
    **/
    public GeoVector(GeoPoint p) {
        if ((p == null) || !p.isValid()) {
            // (p == null) means that the GeoVector located in the middle of the Earth (not so good)
            this.isNaN = true;
        } else {
            double lat = p.getLatitudeRadians();  // -90.0 to +90.0 degrees
            double lng = p.getLongitudeRadians(); // -180.0 to +180.0 degrees
            // Unit vector with X toward lat 0/lng 0, Y toward lat 0/lng 90 east, and Z toward the
            // north pole. For example, lat 0, lng 90 gives (0, 1, 0).
            this.X =  Math.cos(lat) * Math.cos(lng);
            this.Y =  Math.cos(lat) * Math.sin(lng);
            this.Z =  Math.sin(lat);
            this._checkIsNaN();
        }
    }

    /**
    *** Construct GeoVector from specified component vectors X/Y/Z
    *** @param x Component X vector
    *** @param y Component Y vector
    *** @param z Component Z vector
    **/
    public GeoVector(double x, double y, double z) {
        this.X = x;
        this.Y = y;
        this.Z = z;
        this._checkIsNaN();
    }

    /**
    *** Construct GeoVector from another GeoVector
    *** @param v The GeoVector to copy
    **/
    public GeoVector(GeoVector v) {
        if (v != null) {
            this.X = v.X;
            this.Y = v.Y;
            this.Z = v.Z;
            this.isNaN = v.isNaN;
        } else {
            this.isNaN = true;
        }
    }

    /**
    *** Internal routine for checking to see if any of the components are NaN
    *** @return True if any of the components is NaN
    **/
    private boolean _checkIsNaN() {
        // isNaN is recomputed whenever components change, so a NaN produced by arithmetic marks
        // the vector invalid.
        this.isNaN = (Double.isNaN(this.X) || 
                      Double.isNaN(this.Y) || 
                      Double.isNaN(this.Z));
        return this.isNaN;
    }

    /**
    *** Returns true if this instance is NaN
    *** @return True if this instance is NaN
    **/
    public boolean isNaN() {
        return this.isNaN;
    }

    /**
    *** Returns true if this instance is valid
    *** @return True if this instance is valid
    **/
    public boolean isValid() {
        return !this.isNaN();
    }

    /**
    *** Return the X vector component
    *** @return The X vector component
    **/
    public double getX() {
        return this.X;
    }

    /**
    *** Return the Y vector component
    *** @return The Y vector component
    **/
    public double getY() {
        return this.Y;
    }

    /**
    *** Return the Z vector component
    *** @return The Z vector component
    **/
    public double getZ() {
        return this.Z;
    }

    // ------------------------------------------------------------------------

    /**
    *** Return the length of this vector (0.0 if this instance is NaN)
    *** @return The length value
    **/
    public double getLength() {
        // A NaN vector reports length 0, so normalize and getGeoPoint do not divide by it.
        if (this.isNaN()) {
            return 0.0;
        } else {
            return Math.sqrt(SQ(this.X) + SQ(this.Y) + SQ(this.Z));
        }
    }

    /**
    *** Scales this vector to a length of 1.0 (unless its length is 0.0)
    *** @return This GeoVector instance
    **/
    public GeoVector normalize() {
        // Scales in place and returns this instance, not a copy. A zero-length vector is left
        // unchanged.
        double len = this.getLength();
        if (len != 0.0) {
            this.X /= len;
            this.Y /= len;
            this.Z /= len;
            this._checkIsNaN();
        }
        return this;
    }

    /**
    *** Returns this GeoVector as a GeoPoint
    *** @return The corresponding GeoPoint
    **/
    public GeoPoint getGeoPoint() {

        /* x/y/z/vec-len */
        double x   = this.getX();
        double y   = this.getY();
        double z   = this.getZ();
        double vec = this.getLength();

        /* lock to unit-vector */
        if (vec != 0.0) {
            x /= vec;
            y /= vec;
            z /= vec;
        }

        /* latitude in radians */
        double theta  = Math.asin(z);

        /* longitude in radians */
        double cosThe = Math.cos(theta);
        // acos only yields 0..pi, so the sign of the Y component decides east (+) or west (-)
        // longitude.
        double sign   = (y < 0.0)? -1.0 : 1.0;
        double theta2 = Math.acos(Math.max(-1.0, Math.min(1.0, x / cosThe)));
        double omega  = sign * theta2;

        /* return GeoPoint */
        return new GeoPoint(theta / RADIANS, omega / RADIANS);
        
    }
    
    // ------------------------------------------------------------------------

    /**
    *** Returns the dot product of the specified GeoVector and this GeoVector instance
    *** @param vec   The GeoVector to which the dot product operation is run.
    *** @return The dot product of the specified GeoVector and this GeoVector instance, or 0.0 if
    ***         this instance or the specified GeoVector is NaN.
    **/
    public double dotProduct(GeoVector vec) {
        GeoVector self = this;
        if (self.isNaN() || (vec == null) || vec.isNaN()) { 
            return 0.0; 
        } else {
            double prod = (self.getX() * vec.getX()) + 
                          (self.getY() * vec.getY()) + 
                          (self.getZ() * vec.getZ()) ;
            // Values within EPSILON of 0 return exactly 0.0. A NaN or null operand also returns
            // 0.0.
            return (Math.abs(prod) >= EPSILON)? prod : 0.0;
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the cross product of this GeoVector instance and the specified GeoVector
    *** @param vec   The GeoVector to which the cross product operation is run.
    *** @return The cross product of this GeoVector instance and the specified GeoVector, or a
    ***         NaN GeoVector if this instance or the specified GeoVector is NaN.
    **/
    public GeoVector crossProduct(GeoVector vec) {
        GeoVector self = this;
        if (self.isNaN() || (vec == null) || vec.isNaN()) { 
            // A NaN operand yields a NaN-flagged vector, which propagates through later cross
            // products.
            return new GeoVector();
        } else {
            double cpX = (self.getY() * vec.getZ()) - (self.getZ() * vec.getY());
            double cpY = (self.getZ() * vec.getX()) - (self.getX() * vec.getZ());
            double cpZ = (self.getX() * vec.getY()) - (self.getY() * vec.getX());
            // The result is perpendicular to both operands, and its length is the sine of the
            // angle between unit inputs. Parallel or identical inputs give a zero vector.
            return new GeoVector(cpX, cpY, cpZ);
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the sum of the specified GeoVector and this GeoVector instance
    *** @param vec The GeoVector to add to this instance
    *** @return A new GeoVector holding the sum, or a NaN GeoVector if
    ***         this instance or the specified GeoVector is NaN.
    **/
    public GeoVector add(GeoVector vec) {
        GeoVector self = this;
        if (self.isNaN() || (vec == null) || vec.isNaN()) { 
            return new GeoVector();
        } else {
            double addX = self.getX() + vec.getX();
            double addY = self.getY() + vec.getY();
            double addZ = self.getZ() + vec.getZ();
            return new GeoVector(addX, addY, addZ);
        }
    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    /**
    *** Clones this instance
    *** @return This cloned instance
    **/
    public Object clone() {
        return new GeoVector(this);
    }

}
