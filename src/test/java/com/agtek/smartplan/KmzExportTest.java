/*
 * Runs the KMZ export end to end under Robolectric. Each test fills the activity's lists, clicks
 * the save or share menu item, waits through Tasks, then opens the zip in the cache folder and
 * parses its doc.kml. The checks cover the entries and their order, the folder layout, style
 * references, descriptions, the photo's heading, the measure's coordinates, the share intent, the
 * status text, and when measures are left out.
 */
package com.agtek.smartplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.agtek.geometry.CoordinateSystem;
import com.agtek.geometry.GeoPoint;
import com.agtek.geometry.MeasureResult;
import com.agtek.geometry.PlanPoint;
import com.agtek.geometry.Polygon;
import com.agtek.geometry.Track;
import com.agtek.geometry.TrackPoint;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import model.Note;
import model.Photo;
import project.Measure;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class KmzExportTest
{
    /**
     * One fixed time for every item, so what is written does not depend on the clock.
     */
    private static final long T0 = 1767225600000L;
    /**
     * GeoPoint positions are in radians, so the degrees are converted.
     */
    private static final GeoPoint SITE = new GeoPoint(Math.toRadians(40), Math.toRadians(-105));

    private SmartPlanActivity activity;

    @Before
    public void start()
    {
        activity = Robolectric.setupActivity(SmartPlanActivity.class);
        // Every test writes Site.kmz because the project name sets the file name.
        activity.projectInfo.name = "Site";
    }

    private static Track track(String name, int points)
    {
        Track track = new Track();
        track.name = name;
        for (int i = 0; i < points; i++)
        {
            // Each point steps 0.001 in the first coordinate and one minute in time from T0; a
            // count of 0 gives an empty track.
            track.add(new TrackPoint(40 + i * 0.001, -105, 1600, T0 + i * 60000));
        }
        return track;
    }

    /** A 10 m square measure with the first vertices of its corners. */
    private static Measure square(int vertices)
    {
        // Taking the first vertices gives the full 10 m square for 4, and a single point with no
        // area for 1.
        PlanPoint[] corners = {new PlanPoint(0, 0), new PlanPoint(10, 0), new PlanPoint(10, 10), new PlanPoint(0, 10)};
        // The name holds & and < so the tests check that names are escaped and read back unchanged
        // after parsing.
        return new Measure("Pad & <ramp>", new Polygon(Arrays.copyOf(corners, vertices)), new MeasureResult(true, 40, 100), T0);
    }

    private File kmz()
    {
        return new File(activity.getCacheDir(), "Site.kmz");
    }

    /** doc.kml of the written file, which fails to parse unless it is well-formed. */
    private Document kml() throws Exception
    {
        try (ZipFile zip = new ZipFile(kmz()))
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip.getInputStream(zip.getEntry("doc.kml")));
        }
    }

    private Document save() throws Exception
    {
        // Each save rewrites Site.kmz, so a test can save twice and read the newer file.
        shadowOf(activity).clickMenuItem(SmartPlanActivity.MENU_SAVE_KMZ);
        Tasks.finish();
        return kml();
    }

    private static List<String> texts(Document doc, String tag)
    {
        List<String> texts = new ArrayList<>();
        // Elements come back in document order, so the lists compare in the order they were
        // written.
        NodeList nodes = doc.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++)
        {
            texts.add(nodes.item(i).getTextContent());
        }
        return texts;
    }

    @Test
    public void saveKmzWritesEveryItemInItsFolder() throws Exception
    {
        // A real 400 by 300 PNG, while the Lost photo's file is never written; the expected names
        // show Lost is left out.
        File photoFile = new File(activity.getCacheDir(), "gate.png");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", photoFile);
        Photo gate = new Photo("Gate", photoFile, SITE, T0);
        gate.heading = 90;
        gate.comment = "Looking east";
        activity.photos.add(gate);
        activity.photos.add(new Photo("Lost", new File(activity.getCacheDir(), "lost.png"), SITE, T0));
        // The expected names show how note texts become names: this one becomes Check drain, and
        // the next becomes Pour footing at north with its trailing space.
        Note drain = new Note("Check drain. Then fix pump", SITE, T0);
        drain.comment = "Urgent";
        activity.notes.add(drain);
        activity.notes.add(new Note("Pour footing at north wall", SITE, T0));
        activity.tracks.add(track("Walk", 2));
        // The unnamed second track is expected as Track 1.
        activity.tracks.add(track("", 1));
        activity.measures.add(square(4));
        // With a geographic origin the measure is written; the last test shows it is dropped
        // without one.
        activity.coordinateSystem = new CoordinateSystem(SITE);

        shadowOf(activity).clickMenuItem(SmartPlanActivity.MENU_SAVE_KMZ);
        Tasks.waitForBackground();
        // Running only the first main-thread post shows the progress text before the end of the
        // task clears it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("Saving KMZ Data", activity.statusLine.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.statusLine.getText().toString().contains("Saving"));

        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(kmz()))
        {
            for (ZipEntry entry : Collections.list(zip.entries()))
            {
                entries.add(entry.getName());
            }
        }
        // The three icons are stored after doc.kml, and the photo's own image is not among the
        // entries.
        assertEquals(Arrays.asList("doc.kml", "files/camera.png", "files/note.png", "files/photocompass.png"), entries);
        Document doc = kml();
        assertEquals(Arrays.asList("Site", "Photos", "Gate", "Notes", "Check drain", "Pour footing at north ",
                "Tracks", "Walk", "Track 1", "Measure Areas", "Pad & <ramp>"), texts(doc, "name"));
        NodeList placemarks = doc.getElementsByTagName("Placemark");
        // Every placemark's parent is a Folder, so nothing sits directly in the Document.
        assertEquals(7, placemarks.getLength());
        for (int i = 0; i < placemarks.getLength(); i++)
        {
            assertEquals("Folder", placemarks.item(i).getParentNode().getNodeName());
        }
        assertEquals(Arrays.asList("#multiTrack_n", "#multiTrack_h", "#photoStyle", "#noteStyle", "#noteStyle",
                "#multiTrack", "#multiTrack", "#measureStyle"), texts(doc, "styleUrl"));
        List<String> descriptions = texts(doc, "description");
        // Index 0 is the document's own description; the photo's ends with its comment and an img
        // tag that points at the file through a file URL.
        assertTrue(descriptions.get(1), descriptions.get(1).matches("(?s).*<br>Looking east<br><img src=\"file:.*gate.png\"  height=\"640\" />"));
        assertTrue(descriptions.get(2), descriptions.get(2).endsWith("<br>Check drain. Then fix pump<br>Urgent"));
        // The photo's heading of 90 is expected as the third heading element, after the document
        // camera's.
        assertEquals("90.0", texts(doc, "heading").get(2));
        // KML coordinates are longitude,latitude pairs; the fifth coordinates element holds the
        // square's four vertices, and the first, the plan origin, lies at SITE's latitude of 40.
        String[] vertices = texts(doc, "coordinates").get(4).trim().split(" ");
        assertEquals(4, vertices.length);
        assertEquals(40.0, Double.parseDouble(vertices[0].split(",")[1]), 1e-9);
    }

    @Test
    public void shareKmzStartsAChooserWithTheFile() throws Exception
    {
        activity.tracks.add(track("Walk", 2));
        shadowOf(activity).clickMenuItem(SmartPlanActivity.MENU_SHARE_KMZ);
        Tasks.finish();

        // The sharing service starts the chooser from the application context, so the start is
        // recorded on the application.
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Site", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Opening the stream through the content resolver goes through KmzProvider, which shows
        // that the URI resolves to the written zip.
        try (ZipInputStream zip = new ZipInputStream(activity.getContentResolver().openInputStream(stream)))
        {
            assertEquals("doc.kml", zip.getNextEntry().getName());
        }
    }

    @Test
    public void failedSaveIsReportedOnTheStatusLine() throws Exception
    {
        // A track with no points makes the export throw NoSuchElementException, which the task
        // reports when it ends.
        activity.tracks.add(track("Empty", 0));
        shadowOf(activity).clickMenuItem(SmartPlanActivity.MENU_SAVE_KMZ);
        Tasks.finish();
        // The exception has no message, so the report shows its toString.
        assertEquals("Error: java.util.NoSuchElementException", activity.statusLine.getText().toString());
    }

    @Test
    public void measuresNeedAGeographicSystemAndAnArea() throws Exception
    {
        activity.notes.add(new Note("Pour", SITE, T0));
        activity.measures.add(square(4));
        // Without an origin there is no measure folder; the short note text Pour is still written
        // with a trailing space.
        assertEquals(Arrays.asList("Site", "Notes", "Pour "), texts(save(), "name"));

        activity.coordinateSystem = new CoordinateSystem(SITE);
        // With an origin but a one-vertex shape, the folder is written but holds no measure
        // placemark.
        activity.measures.set(0, square(1));
        assertEquals(Arrays.asList("Site", "Notes", "Pour ", "Measure Areas"), texts(save(), "name"));
    }
}
