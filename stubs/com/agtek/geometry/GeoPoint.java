// Stand-in for the maker's com.agtek.geometry library, which can't be had: a point on the earth,
// in radians.
package com.agtek.geometry;

public class GeoPoint
{
    public double latitude;
    public double longitude;

    public GeoPoint(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
