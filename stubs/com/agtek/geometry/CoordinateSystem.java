// Stand-in for the maker's com.agtek.geometry library, which can't be had: a plan coordinate
// system, geographic when it is tied to a point on the earth.
package com.agtek.geometry;

public class CoordinateSystem
{
    public static final double EARTH_RADIUS = 6378137.0;

    public final boolean geographic;
    /** The point on the earth at plan (0, 0), or null for a local system. */
    public final GeoPoint origin;

    public CoordinateSystem(GeoPoint origin)
    {
        this.origin = origin;
        this.geographic = origin != null;
    }

    /** Converts a plan point to the earth on a plane tangent at the origin. */
    public GeoPoint toGeoPoint(PlanPoint p)
    {
        double latitude = origin.latitude + p.y / EARTH_RADIUS;
        double longitude = origin.longitude + p.x / (EARTH_RADIUS * Math.cos(origin.latitude));
        return new GeoPoint(latitude, longitude);
    }
}
