/*
 * Holds a photo's file, name, place and time, with an optional comment that starts null and a
 * heading that starts at its no-value marker.
 */
package model;

import com.agtek.geometry.GeoPoint;

import java.io.File;

/** A photo taken on site. */
public class Photo
{
    /** In radians. */
    public GeoPoint position;
    /** In milliseconds since 1970. */
    public long time;
    public File file;
    /** The compass heading in degrees, or -Double.MAX_VALUE when none was recorded. */
    public double heading = -Double.MAX_VALUE;
    public String name;
    public String comment;

    public Photo(String name, File file, GeoPoint position, long time)
    {
        this.name = name;
        this.file = file;
        this.position = position;
        this.time = time;
    }
}
