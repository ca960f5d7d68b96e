/*
 * Holds a note's text and an optional comment, which starts null, with the place and time it
 * belongs to.
 */
package model;

import com.agtek.geometry.GeoPoint;

/** A note placed on the map. */
public class Note
{
    /** In radians. */
    public GeoPoint position;
    /** In milliseconds since 1970. */
    public long time;
    public String text;
    public String comment;

    public Note(String text, GeoPoint position, long time)
    {
        this.text = text;
        this.position = position;
        this.time = time;
    }
}
