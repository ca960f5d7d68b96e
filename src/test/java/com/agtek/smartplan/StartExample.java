/*
 * Builds a small project of one two-point track, one photo and one note, saves it as Example.kmz,
 * and prints the status line during and after the save, and each zip entry with its size. It runs
 * the save the same way as the export tests: click the menu item, wait for the background work,
 * then run the main thread's posts. Running only the first post in between is what lets the saving
 * text be seen before the task's end clears it.
 */
package com.agtek.smartplan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.agtek.geometry.GeoPoint;
import com.agtek.geometry.Track;
import com.agtek.geometry.TrackPoint;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import model.Note;
import model.Photo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command of the README, not a test: launches the app under Robolectric, gives it a
 * small project, taps "Save KMZ" and prints what was written. The normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void saveKmz() throws Exception
    {
        SmartPlanActivity activity = Robolectric.setupActivity(SmartPlanActivity.class);
        activity.projectInfo.name = "Example";
        Track track = new Track();
        track.name = "Site walk";
        track.add(new TrackPoint(40.0, -105.0, 1600, 1767225600000L));
        track.add(new TrackPoint(40.001, -105.001, 1602, 1767225660000L));
        activity.tracks.add(track);
        File photoFile = new File(activity.getCacheDir(), "gate.png");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", photoFile);
        // The photo and the note lie halfway between the track's points, given in radians as
        // GeoPoint positions are.
        GeoPoint gate = new GeoPoint(Math.toRadians(40.0005), Math.toRadians(-105.0005));
        activity.photos.add(new Photo("Gate", photoFile, gate, 1767225630000L));
        activity.notes.add(new Note("Check drain. Then fix pump", gate, 1767225640000L));

        shadowOf(activity).clickMenuItem(SmartPlanActivity.MENU_SAVE_KMZ);
        Tasks.waitForBackground();
        shadowOf(Looper.getMainLooper()).runOneTask();
        System.out.println("Status line while saving: \"" + activity.statusLine.getText() + "\"");
        shadowOf(Looper.getMainLooper()).idle();

        File file = new File(activity.getCacheDir(), "Example.kmz");
        System.out.println("Written: " + file.getPath());
        try (ZipFile zip = new ZipFile(file))
        {
            // getSize gives each entry's uncompressed size as recorded in the zip.
            zip.stream().forEach(entry -> System.out.println("  " + entry.getName() + " (" + entry.getSize() + " bytes)"));
        }
        System.out.println("Status line after: \"" + activity.statusLine.getText() + "\"");
    }
}
