// Stand-in for the maker's com.agtek.geometry library, which can't be had: a recorded track and
// the box of its latitudes, longitudes, altitudes and times.
package com.agtek.geometry;

import android.location.Location;

import java.util.ArrayList;

public class Track
{
    public String name;
    public String comment;
    public final ArrayList<TrackPoint> points = new ArrayList<>();
    public Location minBounds;
    public Location maxBounds;

    public void add(TrackPoint point)
    {
        points.add(point);
        if (minBounds == null)
        {
            minBounds = new Location(point);
            maxBounds = new Location(point);
            return;
        }
        minBounds.setLatitude(Math.min(minBounds.getLatitude(), point.getLatitude()));
        minBounds.setLongitude(Math.min(minBounds.getLongitude(), point.getLongitude()));
        minBounds.setAltitude(Math.min(minBounds.getAltitude(), point.getAltitude()));
        minBounds.setTime(Math.min(minBounds.getTime(), point.getTime()));
        maxBounds.setLatitude(Math.max(maxBounds.getLatitude(), point.getLatitude()));
        maxBounds.setLongitude(Math.max(maxBounds.getLongitude(), point.getLongitude()));
        maxBounds.setAltitude(Math.max(maxBounds.getAltitude(), point.getAltitude()));
        maxBounds.setTime(Math.max(maxBounds.getTime(), point.getTime()));
    }
}
