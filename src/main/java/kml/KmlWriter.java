/*
 * Emits KML text line by line through a UTF-8 print stream over the caller's output stream. The
 * constructor writes the XML declaration, opens the kml and Document elements and writes the name,
 * description and a LookAt camera, so it comes before any other write. Folders are opened with
 * startFolder, which also closes the previous one, and the caller writes the closing tags. Times
 * are written in UTC, and toGeoPoints turns a measure's plan vertices into earth positions.
 */
package kml;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.agtek.geometry.CoordinateSystem;
import com.agtek.geometry.GeoPoint;
import com.agtek.geometry.PlanPoint;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import project.Measure;

/**
 * Writes a KML document. The constructor writes the head, the document's name, description and
 * view; the caller writes the rest through out and the methods here, and ends the document.
 */
public class KmlWriter
{
    /** Over the caller's stream, which is never closed here. */
    public PrintStream out;
    /** The name of the open folder, or null before the first one. */
    public String folder;
    public long startTime;
    public long endTime;
    public DateFormat dateFormat;
    public DateFormat timeFormat;
    public String photoIcon;
    public String noteIcon;
    public String compassIcon;
    public boolean hasMeasures;
    public String lengthUnitMetric = "m";
    public String lengthUnitImperial = "ft";
    public String areaUnitMetric = "sq m";
    public String areaUnitImperial = "sq ft";

    /**
     * SimpleDateFormat keeps state while formatting, so each writer has its own; the literal Z is
     * correct only because the constructor sets the zone to UTC.
     */
    private final SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    public KmlWriter(Context context, String name, String time, String displayName, Location center,
            long startTime, long endTime, OutputStream os) throws IOException
    {
        // Every string printed is encoded as UTF-8, to match the declaration written below.
        out = new PrintStream(os, false, "UTF-8");
        this.startTime = startTime;
        this.endTime = endTime;
        // This must happen before writeLookAt below formats the time span.
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        out.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">");
        out.println("<Document>");
        // Escaped here because writeElement writes its value as it is; a project named Pad &
        // <ramp> would otherwise break the XML.
        writeElement("   ", "name", TextUtils.htmlEncode(name));
        writeElement("   ", "description", TextUtils.htmlEncode(time + " " + displayName));
        writeLookAt("   ", center);
    }

    public void writeLine(String indent, String text)
    {
        out.print(indent);
        out.println(text);
    }

    /** The value is written as it is: the caller escapes it. */
    public void writeElement(String indent, String name, String value)
    {
        writeLine(indent, "<" + name + ">" + value + "</" + name + ">");
    }

    /** A view of the location from 500 m, over the document's time span when it has one. */
    public void writeLookAt(String indent, Location location)
    {
        String inner = indent + "   ";
        writeLine(indent, "<LookAt>");
        // An end time of 0 means there is no time span, and the camera is written without one.
        if (endTime != 0L)
        {
            writeLine(inner, "<gx:TimeSpan>");
            writeElement(inner + "   ", "begin", formatTime(startTime));
            writeElement(inner + "   ", "end", formatTime(endTime));
            writeLine(inner, "</gx:TimeSpan>");
        }
        writeElement(inner, "longitude", String.valueOf(location.getLongitude()));
        writeElement(inner, "latitude", String.valueOf(location.getLatitude()));
        writeLine(inner, "<altitude>0</altitude>");
        writeElement(inner, "heading", String.valueOf(location.getBearing()));
        // In KML a tilt of 0 looks straight down, and the range is the camera's distance from the
        // point in metres.
        writeElement(inner, "tilt", String.valueOf(0.0));
        writeElement(inner, "range", String.valueOf(500.0));
        writeLine(indent, "</LookAt>");
    }

    /** KML's UTC time, such as 2026-05-01T12:30:00Z. */
    public String formatTime(long time)
    {
        // The long is boxed into a Number of milliseconds since 1970, which DateFormat accepts; 0
        // gives 1970-01-01T00:00:00Z.
        return utcFormat.format(time);
    }

    /** Closes the open folder, if any, and opens one with the name. */
    public void startFolder(String name)
    {
        // folder starts null, so the first call writes no closing tag; the last folder stays open
        // for the caller to close.
        if (folder != null)
        {
            writeLine("   ", "</Folder>");
        }
        folder = name;
        writeLine("   ", "<Folder>");
        writeElement("      ", "name", TextUtils.htmlEncode(name));
    }

    /** The measure's vertices on the earth. */
    public static ArrayList<GeoPoint> toGeoPoints(CoordinateSystem system, Measure measure)
    {
        ArrayList<GeoPoint> points = new ArrayList<>();
        // One point per vertex, in the same order; a shape with no vertices gives an empty list.
        for (PlanPoint vertex : measure.shape.vertices)
        {
            points.add(system.toGeoPoint(vertex));
        }
        return points;
    }
}
