// Stand-in for the maker's com.agtek.geometry library, which can't be had: one recorded position
// of a track.
package com.agtek.geometry;

import android.location.Location;

public class TrackPoint extends Location
{
    public TrackPoint(double latitude, double longitude, double altitude, long time)
    {
        super("track");
        setLatitude(latitude);
        setLongitude(longitude);
        setAltitude(altitude);
        setTime(time);
    }
}
