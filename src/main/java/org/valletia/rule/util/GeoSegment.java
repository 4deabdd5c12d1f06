package org.valletia.rule.util;

import java.util.List;
import java.util.Vector;

import org.valletia.util.GeoPoint;
import org.valletia.util.GeozoneChecker;
import org.valletia.util.ListTools;

/**
*** <code>GeoSegment</code> contains the data and routines associated with a
*** specified segment (a path of GeoPoints) of the earth's surface.
**/

public class GeoSegment
    implements Cloneable
{

    /* square */
    private static double SQ(double v) { 
        return v * v;
    }

    // ------------------------------------------------------------------------

    private List<GeoPoint> geoPoints = null; // list/array of GeoPoint
    private double radiusMeters      = 0.0;  // radius meters

    // ------------------------------------------------------------------------

    /**
    *** Default Constructor
    **/
    public GeoSegment() {
        // empty
    }
    
    /**
    *** Construct GeoSegment using specified start/end GeoPoints, 0-radius
    *** @param p1  Start point
    *** @param p2  End point
    **/
    public GeoSegment(GeoPoint p1, GeoPoint p2) {
        this(p1, p2, 0.0);
    }

    /**
    *** Construct GeoSegment using specified start/end/radius GeoPoints
    *** @param p1         Start point
    *** @param p2         End point
    *** @param radMeters  Radius in meters
    **/
    public GeoSegment(GeoPoint p1, GeoPoint p2, double radMeters) {
        this();
        this.geoPoints    = new Vector<GeoPoint>();
        this.geoPoints.add(p1);
        this.geoPoints.add(p2);
        this.radiusMeters = radMeters;
        this._validate();
    }

    /**
    *** Construct GeoSegment using specified GeoPoint array, and specified radius
    *** @param gp         GeoPoint array
    *** @param radMeters  Radius in meters
    **/
    public GeoSegment(GeoPoint gp[], double radMeters) {
        this();
        this.geoPoints    = (gp != null)? ListTools.toList(gp) : null;
        this.radiusMeters = radMeters;
        this._validate();
    }

    /**
    *** Construct GeoSegment using specified GeoPoint List, and specified radius
    *** @param lst        List
    *** @param radMeters  Radius in meters
    **/
    public GeoSegment(List<GeoPoint> lst, double radMeters) {
        this();
        // The caller's List is copied, so later changes to it do not affect this instance.
        this.geoPoints    = (lst != null)? new Vector<GeoPoint>(lst) : null;
        this.radiusMeters = radMeters;
        this._validate();
    }

    /**
    *** Construct GeoSegment using specified GeoSegment instance
    *** @param geoSeg The GeoSegment to copy
    **/
    public GeoSegment(GeoSegment geoSeg) {
        this();
        this.geoPoints    = (geoSeg.geoPoints != null)? new Vector<GeoPoint>(geoSeg.geoPoints) : null;
        this.radiusMeters = geoSeg.radiusMeters;
        this._validate();
    }

    /**
    *** Validates instance, sets "geoPoints" to "null" it is considered invalid
    **/
    private void _validate() {
        // If "geoPoints" is non-null, make sure it contains at least 2 valid 
        // GeoPoints.  If any GeoPoints are null/invalid, set "geoPoints" to "null", and 
        // consider the instance invalid.
        if (this.geoPoints != null) {
            // not empty/null, at least 2 points
            if (this.geoPoints.size() < 2) {
                this.geoPoints = null;
            } else {
                // make sure all points are non-null and valid
                for (GeoPoint gp : this.geoPoints) {
                    if ((gp == null) || !gp.isValid()) {
                        this.geoPoints = null;
                        break;
                    }
                }
            }
        }
        // A negative radius is treated as 0. With radius 0, only exact hits on an endpoint or on
        // the path qualify as nearby.
        if (this.radiusMeters < 0.0) { this.radiusMeters = 0.0; }
    }

    /**
    *** Returns true if this instance is valid
    *** @return True if this instance is valid
    **/
    public boolean isValid() {
        // After _validate, a non-null list always has 2 or more points, so non-empty means valid.
        return !ListTools.isEmpty(this.geoPoints);
    }

    // ------------------------------------------------------------------------

    /**
    *** Gets the List of GeoPoints defined in this instance 
    *** @return The List of GeoPoints defined in this instance
    **/
    public List<GeoPoint> getGeoPoints() {
        // Returns the internal list, so changes made through it bypass _validate. Null when the
        // instance is invalid.
        return this.geoPoints;
    }

    /**
    *** Gets the number of GeoPoints defined in this instance 
    *** @return The number of GeoPoints defined in this instance
    **/
    public int getPointCount() {
        return ListTools.size(this.getGeoPoints());
    }

    /**
    *** Gets the number of segments defined in this instance.
    *** (0 if the number of points is zero or one) 
    *** @return The number of segments defined in this instance
    **/
    public int getSegmentCount() {
        int pc = this.getPointCount();
        // Example: 5 points form 4 segments.
        return (pc > 1)? (pc - 1) : 0;
    }

    // ------------------------------------------------------------------------

    /**
    *** Reverses the order of the GeoPoints in this instance.
    **/
    public void reverseGeoPoints() {
        // Fewer than 2 points means there is nothing to reverse, and a null (invalid) list is left
        // as is.
        if (ListTools.size(this.geoPoints) >= 2) {
            ListTools.reverseOrder(this.geoPoints);
        }
    }

    /**
    *** Gets the GeoPoint at the specified position index
    *** @param ndx  The index of the point to return
    *** @return  The GeoPoint at the specified position index, or null if
    ***         the specified index is invalid.
    **/
    public GeoPoint getGeoPoint(int ndx) {
        return ListTools.itemAt(this.getGeoPoints(), ndx, null);
    }

    /**
    *** Gets the GeoVector of the GeoPoint at the specified position index
    *** @param ndx  The index of the point to return
    *** @return The GeoVector of the GeoPoint at the specified position index, or null if
    ***         the specified index is invalid.
    **/
    public GeoVector getGeoVector(int ndx) {
        GeoPoint gp = this.getGeoPoint(ndx);
        return (gp != null)? new GeoVector(gp) : null;
    }

    /**
    *** Returns the Radius (in meters)
    *** @return The Radius (in meters)
    **/
    public double getRadiusMeters() {
        return this.radiusMeters;
    }

    /**
    *** Returns the Radius (in kilometers)
    *** @return The Radius (in kilometers)
    **/
    public double getRadiusKilometers() {
        return this.getRadiusMeters() / 1000.0;
    }
    
    // ------------------------------------------------------------------------

    /**
    *** Gets the total length (in meters) of all the segmented in this instance
    *** @return The total length (in meters) of all the segments in this instance
    **/
    public double getLengthMeters() {
        return this.getLengthKilometers() * 1000.0;
    }

    /**
    *** Gets the total length (in kilometers) of all the segmented in this instance
    *** @return The total length (in kilometers) of all the segments in this instance
    **/
    public double getLengthKilometers() {
        return GeoSegment.getLengthKilometers(this.getGeoPoints(), -1);
    }

    /**
    *** Gets the total length (in kilometers) of all the segmented in the specified
    *** List of GeoPoints, limited to the specified number of segments.
    *** If the specified segment limit is below zero, or exceeds the number of segments
    *** in the List of GeoPoints, then the entire List is used.
    *** @return The total length (in kilometers) of all the segments in the specified
    ***         List of GeoPoints.
    **/
    public static double getLengthKilometers(List<GeoPoint> gpList, int segCount) {
        if (gpList == null) {
            return 0.0;
        } else {
            // last is the number of segments summed. With 5 points, segCount 2 sums p0-p1 and
            // p1-p2; segCount -1 or 10 sums all 4 segments. An empty list gives last -1, so 0.0 is
            // returned.
            int last = ((segCount >= 0) && (segCount < (gpList.size()-1)))?
                segCount :          //   -or-   
                (gpList.size() - 1) // last in list
                ;
            double totalKM = 0.0;
            for (int i = 0; i < last; i++) {
                GeoPoint gpi = gpList.get(i);
                GeoPoint gpp = gpList.get(i + 1);
                totalKM += gpi.kilometersToPoint(gpp);
            }
            return totalKM;
        }
    }
    
    // ------------------------------------------------------------------------

    /**
    *** Gets the GeoPoint that is the calculated mid-point along this instances
    *** GeoPoints at the specified fraction of the total length.
    *** @return The calculated mid-point at the specified fraction, or null if the
    ***         fraction is outside 0.0 to 1.0.
    **/
    public GeoPoint getMidPoint(double fract) {

        /* invalid fraction? */
        if ((fract < 0.0) || (fract > 1.0)) { 
            return null; 
        }

        /* 2 points? */
        if (this.getPointCount() <= 2) {
            GeoPoint p1 = this.getGeoPoint(0);
            GeoPoint p2 = this.getGeoPoint(1);
            if ((p1 == null) || (p2 == null)) {
                return null;
            } else {
                return this._getMidPoint(p1, p2, fract);
            }
        }

        /* more than 2 points */
        double lenKM = this.getLengthKilometers();
        // Walks the segments, subtracting whole segment lengths until the target distance falls
        // inside one. For example, with segments of 3, 5 and 2 km and fract 0.5: locKM 5 becomes 2
        // after the first segment, then ff = 2/5 = 0.4 on the second segment. The test uses >, so
        // a target exactly at a vertex ends the earlier segment with ff 1.
        double locKM = lenKM * fract;
        List<GeoPoint> gpList = this.getGeoPoints();
        int last = gpList.size() - 1;
        for (int i = 0; i < last; i++) {
            GeoPoint gpi   = gpList.get(i);
            GeoPoint gpp   = gpList.get(i + 1);
            double  segKM  = gpi.kilometersToPoint(gpp);
            if (locKM > segKM) { // continue to next segment
                locKM -= segKM;  // -locKM
            } else {
                double ff = locKM / segKM;
                return this._getMidPoint(gpi, gpp, ff);
            }
        }
        
        /* not found */
        return null;

    }

    /**
     * Interpolates along the great circle from gp1 to gp2 (spherical linear interpolation), so the
     * result stays on the earth's surface instead of cutting through it. fract is clamped to 0..1,
     * so fract 0 returns gp1 and fract 1 returns gp2.
     */
    private GeoPoint _getMidPoint(GeoPoint gp1, GeoPoint gp2, double fract) {

        /* angle in radians */
        double rth = gp1.radiansToPoint(gp2);

        /* fraction */
        double ff = (fract < 0.0)? 0.0 : ((fract > 1.0)? 1.0 : fract);

        // GPoint = (sin((1-t) * th)/ sin(th)) * GP1 + (sin(t * th) / sin(th)) * GP2  (x, y, z unit vector)
        double sth = Math.sin(rth);
        // The weights sum to more than 1 between the ends, which keeps the blended vector near
        // unit length. For example, at ff 0.5 both weights equal sin(th/2)/sin(th).
        double fw1 = Math.sin(rth * (1.0 - ff)) / sth;
        double fw2 = Math.sin(rth *       ff)   / sth;
        // GPoint = fw1 * GP1 + fw2 * GP2
        
        /* GeoVectors */
        GeoVector gv1 = new GeoVector(gp1);
        GeoVector gv2 = new GeoVector(gp2);

        /* vector */
        double x  = (fw1 * gv1.getX()) + (fw2 * gv2.getX());
        double y  = (fw1 * gv1.getY()) + (fw2 * gv2.getY());
        double z  = (fw1 * gv1.getZ()) + (fw2 * gv2.getZ());

        /* new vector, and return GeoPoint */
        GeoVector gv = new GeoVector(x,y,z);
        return gv.getGeoPoint();
        
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the nearest projected GeoPoint on this segment from the specified GeoPoint.<br>
    *** This method determines the projected GeoPoint using great-circle paths.<br>
    *** Only segments within this instance's radius of the specified GeoPoint are considered.
    *** @param p    GeoPoint to check
    *** @return The nearest projected GeoPoint on this segment from the specified the GeoPoint
    ***         (null is returned if this instance is not valid, or if the specified GeoPoint
    ***         is not valid)
    **/
    public GeoPoint getClosestProjection(GeoPoint p) {
        // The radius is stored in meters, and the static helpers take kilometers.
        return GeoSegment.getClosestProjection(p, this.getGeoPoints(), this.getRadiusKilometers());
    }

    /**
    *** Returns the nearest projected GeoPoint on the specified List of GeoPoint's from 
    *** the specified point GeoPoint.<br>
    *** This method determines the projected GeoPoint using great-circle paths.<br>
    *** @param p          GeoPoint to check
    *** @param gplist     The List of GeoPoints
    *** @param radiusKM   The radius of this GeoPoint list.
    ***                   Only a projected GeoPoint on a segment within this radius
    ***                   will be returned.
    *** @return The nearest projected GeoPoint on the specified List of GeoPoint's from 
    ***         the specified point GeoPoint
    ***         (null is returned if the list is empty, if the specified GeoPoint
    ***         is not valid, or if no segment is within the radius)
    **/
    public static GeoPoint getClosestProjection(GeoPoint p, List<GeoPoint> gplist, double radiusKM) {
        if ((p == null) || !p.isValid()) {
            // point is invalid
            return null;
        } else
        if ((gplist == null) || (gplist.size() == 0)) {
            // empty list
            return null;
        } else
        if (gplist.size() == 1) {
            // GeoPoint list of 1?
            GeoPoint gp0 = gplist.get(0);
            // A single point is treated as a circle of radiusKM around it.
            double km = p.kilometersToPoint(gp0);
            return (km <= radiusKM)? gp0 : null;
        } else {
            GeoPoint closeGP = null;
            GeoPoint origGP  = p;
            // Start above any possible surface distance, so the first nearby segment always
            // becomes the closest. closeGP stays null when no segment passes _isNearby.
            double closeKM = 40030.22888407185; // earth circumference (km)
            GeoVector v3 = new GeoVector(p);
            int last = gplist.size() - 1;
            for (int i = 0; i < last; i++) {
                GeoPoint p1 = gplist.get(i);
                GeoPoint p2 = gplist.get(i + 1);
                if (!GeoSegment._isNearby(p1,p2,p,radiusKM)) {
                    continue; // skip this set
                }
                GeoVector v1 = new GeoVector(p1);
                GeoVector v2 = new GeoVector(p2);
                GeoVector d = v1.crossProduct(v2);
                // d is normal to the p1/p2 plane, and (d x v3) x d is the part of v3 lying in that
                // plane, scaled by |d|^2. getGeoPoint normalizes, so only the direction matters.
                // The point found is on the full great circle, which may fall outside the p1..p2
                // arc; _isNearby above limits which segments are tried.
                GeoVector X = d.crossProduct(v3).crossProduct(d);
                GeoPoint p0 = X.getGeoPoint(); // projection on 'p1' to 'p2' line
                double km = p0.kilometersToPoint(origGP);
                if (km < closeKM) {
                    closeGP = p0;
                    closeKM = km;
                }
            }
            return closeGP;
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Gets the total number of kilometers that have been travelled on this geo-segment
    *** when the specified reference point is the closest point projected on this segment.
    *** @param p	Reference point
    *** @return The total number of kilometers used to get from the first point in this instance
    ***         to the projected point from the reference point.
    **/
    public double kilometersTravelledToPoint(GeoPoint p) {
        return GeoSegment.kilometersTravelledToPoint(p, this.getGeoPoints(), this.getRadiusKilometers());
    }

    /**
    *** Gets the total number of kilometers that have been travelled on this geo-segment
    *** @param p	      Reference point
    *** @param gpList   This list of points
    *** @param radiusKM The radius of this GeoPoint list
    *** @return The total number of kilometers used to get from the first point in this instance
    ***         to the projected point from the reference point.
    **/
    public static double kilometersTravelledToPoint(GeoPoint p, List<GeoPoint> gpList, double radiusKM) {
        if ((p == null) || !p.isValid()) {
            // point is invalid
            return 0.0;
        } else
        if ((gpList == null) || (gpList.size() == 0)) {
            // empty list
            return 0.0;
        } else
        if (gpList.size() == 1) {
            // GeoPoint list of 1?
            GeoPoint gp0 = gpList.get(0);
            // With one point there is no path, so the direct distance is returned and radiusKM is
            // not applied.
            return p.kilometersToPoint(gp0);
        } else {
            GeoPoint     closeGP = null;
            double closeKM  = 40030.22888407185; // earth circumference (km)
            int    iClosest = -1;
            GeoVector v3 = new GeoVector(p);
            int last = gpList.size() - 1;
            for (int i = 0; i < last; i++) {
                GeoPoint p1 = gpList.get(i);
                GeoPoint p2 = gpList.get(i + 1);
                if (!GeoSegment._isNearby(p1,p2,p,radiusKM)) {
                    continue; // skip this set
                }
                GeoVector v1 = new GeoVector(p1);
                GeoVector v2 = new GeoVector(p2);
                GeoVector d = v1.crossProduct(v2);
                GeoVector X = d.crossProduct(v3).crossProduct(d);
                GeoPoint p0 = X.getGeoPoint(); // projection on 'p1' to 'p2' line
                double km = p0.kilometersToPoint(p);
                if (km < closeKM) {
                    closeGP = p0;
                    closeKM = km;
                    iClosest = i;
                }
            }
            if (iClosest >= 0) {
                // Sums the iClosest whole segments before the closest one, then adds the distance
                // along that segment to the projection. Example: segment lengths 3, 5 and 2 km,
                // with the projection 1.5 km into the second segment (iClosest 1), gives 3 + 1.5 =
                // 4.5 km.
                double km = GeoSegment.getLengthKilometers(gpList, iClosest);
                km += gpList.get(iClosest).kilometersToPoint(closeGP);
                return km;
            } else {
                return 0.0;
            }
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns true if the heading of the reference point is generally in the 
    *** direction of the segment (defined by this instance) nearest to the reference point.
    *** @param p        Reference point
    *** @param heading  Current reference-point heading
    *** @return True if the direction of travel is forward
    **/
    public boolean isTravellingForward(GeoPoint p, double heading) {
        return GeoSegment.getDirectionOfTravel(p, heading, this.getGeoPoints(), this.getRadiusKilometers()) == 1;
    }

    /**
    *** Returns true if the heading of the reference point is generally in the 
    *** direction of the segment (in the specified list) nearest to the reference point.
    *** @param p        Reference point
    *** @param heading  Current reference-point heading
    *** @param gplist   The List of GeoPoints
    *** @param radiusKM The radius of this GeoPoint list
    *** @return True if the direction of travel is forward
    **/
    public static boolean isTravellingForward(GeoPoint p, double heading, List<GeoPoint> gplist, double radiusKM) {
        return GeoSegment.getDirectionOfTravel(p, heading, gplist, radiusKM) == 1;
    }

    /**
    *** Returns an indication of whether the reference point is traveling forward or 
    *** the closest point defined by this instance.
    *** @param p        Reference point
    *** @param heading  Current reference-point heading
    *** @return -1 if the direction of travel is invalid 
    ***          0 if the reference point is not traveling, its direction is unknown, or if 
    ***            if the reference point is no longer closest to a segment in this instance
    ***          1 if the direction of travel is forward
    ***         -1 if the direction of travel is reverse
    **/
    public static int getDirectionOfTravel(GeoPoint p, double heading, List<GeoPoint> gplist, double radiusKM) {

        /* invalid point/list */
        if ((gplist == null) || (p == null) || !p.isValid()) {
            return -1;
        }

        /* check */
        int last = gplist.size() - 1;
        // The first segment within radius decides the result. An empty or single-point list has no
        // segments, so it falls through to 0.
        for (int i = 0; i < last; i++) {

            /* next points */
            GeoPoint gp1 = gplist.get(i);
            GeoPoint gp2 = gplist.get(i+1);

            /* check if point is near line segment */
            if (!GeoSegment._isNearby(gp1, gp2, p, radiusKM)) {
                continue;
            }

            /* this point segment is the closest to the point */
            if ((i + 1) < last) { 
                // if there are remaining segments to check
                // see if 'p2' is a better location for 'p' than some other segment

                /* check if we are closer to the end-point */
                double dc = p.kilometersToPoint(gp2);
                // Near a shared vertex, p can be within radius of two segments. If it is also
                // within radius of gp2 and lies closer to the next segment's great circle, the
                // decision is deferred to that segment.
                if (dc <= radiusKM) {
                    /* if closer, use next segment instead */
                    GeoPoint p3 = gplist.get(i+2);
                    double    a = GeoSegment._radiansToGreatCircle(gp1, gp2, p);
                    double    b = GeoSegment._radiansToGreatCircle(gp2, p3, p);
                    if (b < a) {  // closer to the next segment in list
                        continue; // check next segment
                    }
                }

            }

            /* we are closer to this gpoint segment */
            return (Math.abs(((gp1.headingToPoint(gp2) - heading) % 360.0 + 540.0) % 360.0 - 180.0) <= 90.0)? 1 : -1;

        }

        return 0; // not closest to any point
        
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns true if the specified point is within the radius of a segment of this instance
    *** @param p  The reference point
    *** @return True if the specified point is within the radius of a segment of this instance
    **/
    public boolean containsPoint(GeoPoint p) {
        return this.containsPoint(p, this.getRadiusKilometers());
    }
    
    /**
    *** Returns true if the specified point is within the allowed distance of a segment of this instance
    *** @param p                  The reference point
    *** @param allowedRadiusKM    The allowed distance in Kilometers
    *** @return True if the specified point is within the allowed distance of a segment of this instance
    **/
    public boolean containsPoint(GeoPoint p, double allowedRadiusKM) {
        return GeoSegment.containsPoint(p, this.getGeoPoints(), allowedRadiusKM);
    }

    /**
    *** Returns true if the specified point is within the allowed distance of a segment in the list
    *** @param p                  The reference point
    *** @param gplist		      The List of GeoPoints
    *** @param maxKilometers      The allowed distance in Kilometers
    *** @return True if the specified point is within the allowed distance of a segment in the list
    **/
    public static boolean containsPoint(GeoPoint p, List<GeoPoint> gplist, double maxKilometers) {
        // A null list is false. A single-point list has no segments, so it is also false, even if
        // p is on that point.
        if ((gplist == null) || (p == null) || !p.isValid()) {
            return false;
        } else {
            int last = gplist.size() - 1;
            for (int i = 0; i < last; i++) {
                GeoPoint p1 = gplist.get(i);
                GeoPoint p2 = gplist.get(i+1);
                if (GeoSegment._isNearby(p1, p2, p, maxKilometers)) {
                    return true; // point is within a segment boundary
                }
            }
            return false;
        }
    }

    /**
    *** Returns true if the specified point is nearby the specified line segment
    *** described by points p1 and p2, within the specified allowed radius in 
    *** kilometers.
    *** @param p1                 The start segment point
    *** @param p2                 The end segment point
    *** @param p                  The point to check
    *** @param allowedKM          The allowed distance in Kilometers
    *** @return True if the point is nearby the specified line segment described 
    ***         by points p1 and p2
    **/
    private static boolean _isNearby(GeoPoint p1, GeoPoint p2, GeoPoint p, double allowedKM) {
        // distance from point to end points
        double dp2km = p.kilometersToPoint(p2); // distance to p2
        if (dp2km <= allowedKM) {
            return true; // point is close enough to p2
        }
        double dp1km = p.kilometersToPoint(p1); // distance to p1
        if (dp1km <= allowedKM) {
            return true; // point is close enough to p1
        }
        // check if projected position along the line-segment described by p1/p2
        double rds = GeoSegment._radiansToGreatCircle(p1, p2, p);
        if (rds < 0.0) {
            return false;
        }
        // Converts the angular offset to km on a sphere. For example, 0.001 rad is about 6.37 km.
        double rde = rds * 6371.0088; // mean earth radius (km)
        if (rde > allowedKM) { 
            return false; // too far from great-circle path
        }
        // length (in kilometers) of great-circle path described by p1/p2
        double p1p2km = p1.kilometersToPoint(p2);
        // check if close to line-segment
        if ((dp2km <= p1p2km) && (dp1km <= p1p2km)) {
            return true; // definitely within minimum gp boundary
        }
        // bail if far enough beyond the segment
        if ((dp2km > (allowedKM + p1p2km)) || (dp1km > (allowedKM + p1p2km))) {
            return false; // outside the maximum possible segment boundary
        }
        // check if within the cross-over boundary
        double crossKM = Math.sqrt(SQ(allowedKM) + SQ(p1p2km));
        if ((dp2km <= crossKM) && (dp1km <= crossKM)) {
            return true; // assumed to be within maximum gp boundary
        }
        // determined to be outside the segmented boundary
        return false;
    }

    /**
    *** Gets the distance (in radians) from the great-circle path formed by 
    *** 2 points on the Earth's surface to the specified GeoPoint
    *** @param p1			The first GeoPoint in the line
    *** @param p2			The second GeoPoint in the line
    *** @param pX			A free-ranging GeoPoint
    *** @return The (non-negative) distance (in radians) from the great-circle path to the specified GeoPoint.
    **/
    private static double _radiansToGreatCircle(GeoPoint p1, GeoPoint p2, GeoPoint pX) {
        GeoVector A = new GeoVector(p1);
        GeoVector B = new GeoVector(p2);
        // The normal of the p1/p2 plane. If p1 and p2 coincide or are antipodal, the cross product
        // is zero-length and normalize leaves it unchanged.
        GeoVector N = A.crossProduct(B);
        N = N.normalize(); // unit normal of the great-circle plane defined by 'p1' and 'p2'
        GeoVector X = new GeoVector(pX);
        // A point on the great circle is perpendicular to N, giving theta = pi/2 and a result of
        // 0. A point at either pole of that circle gives pi/2.
        double thetaRad = Math.acos(X.dotProduct(N)); // 0.00 to 3.14 = M_PI
        return Math.abs(Math.PI/2.0 - thetaRad);
    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    /**
    *** Debug print
    **/
    public String toString() {
        // An invalid instance prints "<invalid>" rather than an empty string.
        StringBuffer sb = new StringBuffer();
        List<GeoPoint> gpp = this.getGeoPoints();
        if (gpp != null) {
            for (GeoPoint gp : gpp) {
                if (sb.length() > 0) { sb.append(","); }
                sb.append(gp);
            }
        } else {
            sb.append("<invalid>");
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    /**
    *** Clones this instance
    *** @return This cloned instance
    **/
    public Object clone() {
        // Copies through the copy constructor, so the clone has its own point list.
        return new GeoSegment(this);
    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    private static GeozoneChecker geozoneCheck = null;
    public static GeozoneChecker getGeozoneChecker() {
        // Created on first use and then reused. The array is handed to the List-based
        // containsPoint.
        if (geozoneCheck == null) {
            geozoneCheck = new GeozoneChecker() {
                public boolean containsPoint(GeoPoint p, GeoPoint gp[], double mk) {
                    List<GeoPoint> gplist = ListTools.toListWrapper(gp);
                    return GeoSegment.containsPoint(p, gplist, mk);
                }
            };
        }
        return geozoneCheck;
    }

}
