/*
 * Runs one of two background jobs, chosen by which constructor built the task. In the tile mode,
 * it picks the current image tile under a plan origin in a shared tile cache and ranks that tile's
 * neighbours by distance to build the cache's active set. It then reads any unloaded tiles of that
 * set from the image file, recording failures in the inherited error field. In the export mode, it
 * merges the extents of tracks, photos, notes and measures into a bounding box, writes a KML
 * document with styles and placemarks into a zip in the cache directory, appends the icon images
 * that document refers to, and can hand the file to sharing. Most fields hold a different type in
 * each mode, so every method casts them according to the mode.
 */
package kmz;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.agtek.geometry.CoordinateSystem;
import com.agtek.geometry.GeoPoint;
import com.agtek.geometry.ImageTile;
import com.agtek.geometry.MeasureResult;
import com.agtek.geometry.PlanPoint;
import com.agtek.geometry.Track;
import com.agtek.geometry.TrackPoint;
import com.agtek.smartplan.R;
import com.agtek.smartplan.SmartPlanActivity;
import com.agtek.smartsuite.graphics.ProjectGLView;
import com.agtek.smartsuite.graphics.TileCache;
import com.agtek.smartsuite.graphics.TileDistance;

import about.AppVersion;
import data.ProjectInfo;
import image.ImageInfo;
import kml.KmlWriter;
import loader.TileReader;
import model.Note;
import model.Photo;
import progress.ProgressManager;
import project.ImageLayer;
import project.Measure;
import services.AppServices;
import surface.TiledImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Thread used to create the surface of an image on a background thread
 * Also have code to export a KMZ file from application data.
 *
 */
public final class KmzExportTask extends ReportingTask
{
    /**
     * Mode value for the tile-loading job; the export constructor uses mode 1 instead.
     */
    public static final int DEFAULT_MODE = 0;
    /** The task's log tag, also the progress key of the KMZ save. */
    private static final String LOG_TAG = "KmzExport";
    /**
     * Fixed by the constructor and read by both doInBackground and onPostExecute to pick the job.
     */
    public final int mode;

    /**
     * In export mode, a true value shares the saved file. In tile mode, the loading loop checks it
     * before each tile and stops when it is set.
     */
    public boolean shareAfterSave;
    /**
     * Progress indicator that shows and dismisses messages under a string key.
     */
    public final ProgressManager progressHandle;
    /**
     * In tile mode, this holds the class's canonical name and serves as the progress key. In
     * export mode, buildKmz and the share call cast it to ProjectInfo, so it must be assigned
     * before the task runs.
     */
    public Object tag;
    /**
     * In tile mode, this is the ImageLayer whose visibility gates loading. In export mode, it is
     * the list of Photo items to export.
     */
    public final Object photos;
    /**
     * In tile mode, this is the layer's image, cast to TiledImage when loading and returned as the
     * task result. In export mode, it is the list of Note items.
     */
    public final Object notes;
    /**
     * In tile mode, this is the tile to select, possibly null. In export mode, it is read as a
     * list of Measure and left null by the constructor.
     */
    public Object measures;
    /**
     * In tile mode, this is the PlanPoint origin used to find and rank tiles. In export mode,
     * buildKmz reads it as a CoordinateSystem, and measures are only placed when it is geographic.
     */
    public Object measureLayer;
    /**
     * In tile mode, this is the TileCache being updated. After a successful export, it holds the
     * written KMZ file.
     */
    public Object source;
    /**
     * Holds the view or activity weakly so the running task does not keep it from being collected.
     * Tile mode gives up when it is gone, while buildKmz casts it to Context at each use.
     */
    public final WeakReference contextRef;
    /**
     * In tile mode, this is the text shown while a tile is read. In export mode, it is the file
     * name before ".kmz"; the export constructor does not set it.
     */
    public String fileBaseName;

    /**
     * Builds a tile-mode task from the image layer, the tile to select, the view that owns the
     * tile cache, and the result code passed to the base class.
     */
    public KmzExportTask(ImageLayer projectData, ImageTile image, ProjectGLView drawable, int code, String kmzFolder)
    {
        super(code);
        mode = DEFAULT_MODE;
        photos = projectData;
        notes = projectData.image;
        fileBaseName = kmzFolder;
        contextRef = new WeakReference(drawable);
        // The origin comes from the project of the view's renderer, so tile choice follows that
        // project's current origin.
        measureLayer = drawable.renderer.project.getOrigin();
        measures = image;
        source = drawable.tileCache;
        progressHandle = ProgressManager.getInstance();
        // The class name doubles as the progress key, which loadTiles reads back as a String.
        tag = KmzExportTask.class.getCanonicalName();
    }

    /**
     * Builds an export-mode task for the given photos and notes. Measures and the coordinate
     * system start out null, so measure areas are left out unless they are assigned afterwards.
     */
    public KmzExportTask(SmartPlanActivity owner, boolean shareAfterSave, ArrayList photos, ArrayList notes)
    {
        super(102);
        mode = 1;
        contextRef = new WeakReference(owner);
        this.progressHandle = ProgressManager.getInstance();
        this.shareAfterSave = shareAfterSave;
        this.photos = photos;
        this.notes = notes;
        measureLayer = null;
        measures = null;
    }

    /**
     * Tile mode needs the image, the cache and a live context. It returns the image, or null when
     * one is missing. Export mode reads its tracks from the first argument, builds the KMZ, and
     * returns TRUE or FALSE.
     */
    @Override
    public final Object doInBackground(Object[] paramArray)
    {
        switch (mode)
        {
        case DEFAULT_MODE:
            if (this.notes != null && this.source != null && this.contextRef.get() != null)
            {
                // A hidden layer still returns its image, but no tiles are chosen or read for it.
                if (((ImageLayer) this.photos).isVisible())
                {
                    this.loadTiles();
                }
                return this.notes;
            }
            return null;

        default:
            // The tracks are the first element of the argument array.
            Collection<Track> tracks = ((Collection[]) paramArray)[0];
            try
            {
                progressHandle.show(LOG_TAG, "Saving KMZ Data");
                File file = this.buildKmz(tracks);
                // Kept in source so the caller can reach the written file after the task ends.
                this.source = file;
                if (shareAfterSave)
                {
                    // Sharing uses the tag as the project description and the file's own name as
                    // the shared title.
                    AppServices.instance.getSharing().share(file, (ProjectInfo) this.tag, file.getName());
                }
            }
            catch (Exception e)
            {
                // The exception is kept for the base class to report, and FALSE tells
                // onPostExecute that the save failed.
                this.error = e;
                Log.e(LOG_TAG, "Error writing the kmz data", e);
                return Boolean.FALSE;
            }
            finally
            {
                // Runs on success and on failure, so the "Saving KMZ Data" indicator never stays
                // up after buildKmz returns or throws.
                progressHandle.dismiss(LOG_TAG);
            }
            return Boolean.TRUE;
        }
    }

    /**
     * Both modes defer to the base class. Export mode also dismisses the save indicator once more
     * after the result has been handled.
     */
    @Override
    public void onPostExecute(Object paramObject)
    {
        switch (mode)
        {
        case 1:
            super.onPostExecute(paramObject);
            progressHandle.dismiss(LOG_TAG);
            return;
        default:
            super.onPostExecute(paramObject);
            return;
        }
    }

    /**
     * Runs in two phases. Under the cache's lock, it picks the current tile and builds the active
     * list: the current tile first, then its nearest neighbours. Outside the lock, it reads the
     * active tiles that are not yet in memory, then turns any unreported too-large tile into an
     * OutOfMemoryError.
     */
    private void loadTiles()
    {
        TileCache container = (TileCache) this.source;
        ImageTile selected = (ImageTile) this.measures;
        PlanPoint origin = (PlanPoint) this.measureLayer;
        boolean needsLoad = false;

        // Choose the current tile and the neighbours that should be in memory.
        synchronized (container)
        {
            double x = origin.getX();
            double y = origin.getY();
            ArrayList<ImageTile> tiles = container.tiles;
            // With no tile list, the cache is left unchanged and needsLoad stays false.
            if (tiles != null)
            {
                if (selected == null)
                {
                    // Take the most used tile under the origin, keeping the current one on ties.
                    ImageTile current = container.current;
                    // Starting at the lowest int lets the first tile that contains the origin win
                    // regardless of its use count.
                    int best = Integer.MIN_VALUE;
                    for (ImageTile tile : tiles)
                    {
                        // A later tile with an equal or higher count replaces an earlier one, but
                        // finding the current tile ends the search. For example, if tile A (count
                        // 2) comes before current tile B (count 2), A is taken first and then B is
                        // kept. If no tile contains the origin, the old current tile stays.
                        if (tile.useCount >= best && tile.bounds.contains(new PlanPoint(x, y)))
                        {
                            best = tile.useCount;
                            if (tile == current)
                            {
                                container.current = current;
                                break;
                            }
                            container.current = tile;
                        }
                    }
                }
                else
                {
                    // An explicit choice moves one use from the old current tile to the selected
                    // one, and the count never drops below zero. Choosing the tile that is already
                    // current leaves its count unchanged when it was positive.
                    ImageTile current = container.current;
                    if (current != null && current.useCount > 0)
                    {
                        current.useCount--;
                    }
                    container.current = selected;
                    selected.useCount++;
                }

                ImageTile current = container.current;
                if (current != null)
                {
                    // The cache is told about the choice before the list of tiles to keep is
                    // rebuilt.
                    container.select(current);
                    ArrayList<ImageTile> active = new ArrayList<>();
                    ArrayList<TileDistance> nearby = new ArrayList<>();
                    // The current tile goes first, so the read loop handles it before any
                    // neighbour.
                    active.add(container.current);
                    needsLoad = !container.current.isLoaded();
                    // A restricted cache keeps only the current tile and loads no neighbours.
                    if (!container.isRestricted())
                    {
                        ArrayList<ImageTile> neighbors = container.current.neighbors;
                        if (neighbors != null)
                        {
                            for (ImageTile tile : neighbors)
                            {
                                // Neighbours are ranked by the distance from their centre to the
                                // origin, not to the current tile.
                                double distance = tile.center.distance(origin);
                                TileDistance entry = new TileDistance();
                                entry.tile = tile;
                                entry.distance = distance;
                                nearby.add(entry);
                            }
                        }
                        // Sorted in TileDistance's natural order before the closest entries are
                        // taken.
                        Collections.sort(nearby);
                        int count = 0;
                        int memory = 0;
                        for (TileDistance entry : nearby)
                        {
                            ImageTile tile = entry.tile;
                            active.add(tile);
                            needsLoad = needsLoad || !tile.isLoaded();
                            count++;
                            // Each neighbour counts as 262144 toward a 4194304 limit. The limit is
                            // reached at the 16th neighbour, so no more than 16 are added and the
                            // count test of 17 is never what stops the loop.
                            memory += 262144;
                            if (count >= 17 || memory >= 4194304)
                            {
                                break;
                            }
                        }
                    }
                    // The new list replaces the old one entirely, so tiles left out are no longer
                    // in the active set.
                    container.active = active;
                    container.needsLoad = needsLoad;
                }
                else
                {
                    // Without a current tile, the active list is not replaced and nothing is read.
                    needsLoad = false;
                }
            }
        }

        if (needsLoad)
        {
            TiledImage surface = (TiledImage) this.notes;
            String progressTag = (String) this.tag;
            ImageTile tile = null;
            String problem = null;
            try
            {
                // Without a backing file, nothing is read, no progress is shown, and the status is
                // not changed.
                if (surface.file != null)
                {
                    TileReader reader = new TileReader(surface.file);

                    Iterator<ImageTile> iterator = container.active.iterator();
                    while (iterator.hasNext())
                    {
                        tile = iterator.next();
                        // In this mode a set flag ends the loading early.
                        if (this.shareAfterSave)
                        {
                            break;
                        }
                        String name = tile.name;
                        // Skips tiles already in memory, tiles that failed for size before, and
                        // tiles that already hold a surface.
                        if (!tile.isLoaded() && !tile.tooLarge && tile.surface == null)
                        {
                            try
                            {
                                // The indicator shows the text from fileBaseName for each tile
                                // while it is read, and is dismissed after a normal read.
                                progressHandle.show(progressTag, this.fileBaseName);
                                reader.read(tile);
                                progressHandle.dismiss(progressTag);
                            }
                            catch (OutOfMemoryError error)
                            {
                                tile.release();
                                tile.tooLarge = true;
                                Log.e(LOG_TAG, "Image too big " + name);
                                continue;
                            }

                            // A read that returns without a surface stops all further reading and
                            // keeps a message for display after the progress is dismissed.
                            if (tile.surface == null)
                            {
                                problem = "Image " + name + " failed to load";
                                break;
                            }
                        }
                    }

                    // The status is set to 0 only when no tile failed to produce a surface.
                    if (problem == null)
                    {
                        surface.setStatus(0);
                    }
                }
            }
            catch (Exception e)
            {
                // The error is stored only once for each tile. When the failure comes before any
                // tile is taken, for example from opening the reader, the error is only logged and
                // shown, not stored.
                if (tile != null && !tile.errorReported)
                {
                    this.error = e;
                    tile.errorReported = true;
                }
                Log.e(progressTag, "Exception generating the image surface", e);
                // The failure stays visible for the same time as the failed-load message below.
                progressHandle.showMessage(60000L, progressTag, "Error: " + e.getMessage());
            }
            finally
            {
                // Clears an indicator left showing when a read threw an error or ran out of
                // memory.
                progressHandle.dismiss(progressTag);
            }

            if (problem != null)
            {
                progressHandle.showMessage(60000L, progressTag, problem);
            }
        }

        // Runs even when nothing was read, so a tile marked too large on an earlier pass is still
        // reported once. With several such tiles, only the last error remains in the field.
        Iterator<ImageTile> iterator = container.active.iterator();
        ImageTile tile;
        while (iterator.hasNext())
        {
            tile = iterator.next();
            if (tile.tooLarge && !tile.errorReported)
            {
                String problem = tile.getDisplayName() + " too large to read into memory";
                this.error = new OutOfMemoryError(problem);
                tile.errorReported = true;
            }
        }
    }

    /**
     * Builds the export in a fixed order. First it finds the bounding box and time span, then
     * writes the document, styles, and the Photos, Notes, Tracks and Measure Areas placemarks.
     * Finally it adds the icon files and returns the closed zip. IO failures propagate to the
     * caller.
     */
    public File buildKmz(Collection<Track> tracks) throws IOException
    {
        // Calculate the location based on the tracks.
        Location startLocation = new Location("KMZ exporter");
        Location endLocation = new Location("KMZ exporter");

        // The extreme starting values mean any real value replaces them. When there are no tracks,
        // they pass on unchanged, and the photo and note loops still find the true extremes.
        double minLat = Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE;
        double minAlt = Double.MAX_VALUE;
        long minTime = Long.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE;
        double maxLon = -Double.MAX_VALUE;
        double maxAlt = -Double.MAX_VALUE;
        long maxTime = -Long.MAX_VALUE;

        for (Track track : tracks)
        {
            // A track with no bounds on one side adds nothing to that side.
            if (track.minBounds != null)
            {
                if (track.minBounds.getLatitude() < minLat)
                {
                    minLat = track.minBounds.getLatitude();
                }
                if (track.minBounds.getLongitude() < minLon)
                {
                    minLon = track.minBounds.getLongitude();
                }
                if (track.minBounds.getAltitude() < minAlt)
                {
                    minAlt = track.minBounds.getAltitude();
                }
                if (track.minBounds.getTime() < minTime)
                {
                    minTime = track.minBounds.getTime();
                }
            }

            if (track.maxBounds != null)
            {
                if (track.maxBounds.getLatitude() > maxLat)
                {
                    maxLat = track.maxBounds.getLatitude();
                }
                if (track.maxBounds.getLongitude() > maxLon)
                {
                    maxLon = track.maxBounds.getLongitude();
                }
                if (track.maxBounds.getAltitude() > maxAlt)
                {
                    maxAlt = track.maxBounds.getAltitude();
                }
                if (track.maxBounds.getTime() > maxTime)
                {
                    maxTime = track.maxBounds.getTime();
                }
            }
        }

        // Altitude is only collected from tracks. Photos, notes and measures change the latitude,
        // longitude and time but leave altitude as the tracks set it.
        startLocation.setLatitude(minLat);
        startLocation.setLongitude(minLon);
        startLocation.setAltitude(minAlt);
        startLocation.setTime(minTime);
        endLocation.setLatitude(maxLat);
        endLocation.setLongitude(maxLon);
        endLocation.setAltitude(maxAlt);
        endLocation.setTime(maxTime);
        // Calculate the location based on the photos.
        minLat = startLocation.getLatitude();
        minLon = startLocation.getLongitude();
        minTime = startLocation.getTime();
        maxLat = endLocation.getLatitude();
        maxLon = endLocation.getLongitude();
        maxTime = endLocation.getTime();

        for (final Photo photo : (ArrayList<Photo>) photos)
        {

            Location loc = new Location("tmp");
            // Photo positions are stored in radians and converted to degrees before comparison.
            loc.setLatitude(Math.toDegrees(photo.position.latitude));
            loc.setLongitude(Math.toDegrees(photo.position.longitude));
            if (loc.getLatitude() < minLat)
            {
                minLat = loc.getLatitude();
            }
            if (loc.getLongitude() < minLon)
            {
                minLon = loc.getLongitude();
            }
            if (photo.time < minTime)
            {
                minTime = photo.time;
            }
            if (loc.getLatitude() > maxLat)
            {
                maxLat = loc.getLatitude();
            }
            if (loc.getLongitude() > maxLon)
            {
                maxLon = loc.getLongitude();
            }
            if (photo.time > maxTime)
            {
                maxTime = photo.time;
            }
        }
        startLocation.setLatitude(minLat);
        startLocation.setLongitude(minLon);
        startLocation.setTime(minTime);
        endLocation.setLatitude(maxLat);
        endLocation.setLongitude(maxLon);
        endLocation.setTime(maxTime);

        // Calculate the location based on the notes.
        minLat = startLocation.getLatitude();
        minLon = startLocation.getLongitude();
        minTime = startLocation.getTime();
        maxLat = endLocation.getLatitude();
        maxLon = endLocation.getLongitude();
        maxTime = endLocation.getTime();

        for (final Note note : (ArrayList<Note>) notes)
        {
            Location loc = new Location("tmp");
            loc.setLatitude(Math.toDegrees(note.position.latitude));
            loc.setLongitude(Math.toDegrees(note.position.longitude));
            if (loc.getLatitude() < minLat)
            {
                minLat = loc.getLatitude();
            }
            if (loc.getLongitude() < minLon)
            {
                minLon = loc.getLongitude();
            }
            if (note.time < minTime)
            {
                minTime = note.time;
            }
            if (loc.getLatitude() > maxLat)
            {
                maxLat = loc.getLatitude();
            }
            if (loc.getLongitude() > maxLon)
            {
                maxLon = loc.getLongitude();
            }
            if (note.time > maxTime)
            {
                maxTime = note.time;
            }
        }
        startLocation.setLatitude(minLat);
        startLocation.setLongitude(minLon);
        startLocation.setTime(minTime);
        endLocation.setLatitude(maxLat);
        endLocation.setLongitude(maxLon);
        endLocation.setTime(maxTime);

        // Calculate the location based on the measure layer.
        minLat = startLocation.getLatitude();
        minLon = startLocation.getLongitude();
        minTime = startLocation.getTime();
        maxLat = endLocation.getLatitude();
        maxLon = endLocation.getLongitude();
        maxTime = endLocation.getTime();

        CoordinateSystem coordinateSystem = (CoordinateSystem)this.measureLayer;
        ArrayList<Measure> measures = (ArrayList) this.measures;
        // Measures only widen the box when a geographic coordinate system is present, the same
        // condition used later to write them.
        if(coordinateSystem != null && coordinateSystem.geographic)
        {
            if(measures != null)
            {
                for(Measure m : measures)
                {
                    // Measures with zero or one vertex are left out of the box, just as they are
                    // left out of the Measure Areas folder.
                    if(m.shape.vertices.size() <= 1)
                    {
                        //not a polygon
                        continue;
                    }
                    if(m.time < minTime) minTime = m.time;
                    if(m.time > maxTime) maxTime = m.time;
                    // The measure's plan vertices are converted through the coordinate system into
                    // geographic points in radians.
                    ArrayList<GeoPoint> verts = KmlWriter.toGeoPoints(coordinateSystem, m);
                    for(GeoPoint v : verts)
                    {
                        if(Math.toDegrees(v.latitude) < minLat) minLat = Math.toDegrees(v.latitude);
                        if(Math.toDegrees(v.longitude) < minLon) minLon = Math.toDegrees(v.longitude);
                        if(Math.toDegrees(v.latitude) > maxLat) maxLat = Math.toDegrees(v.latitude);
                        if(Math.toDegrees(v.longitude) > maxLon) maxLon = Math.toDegrees(v.longitude);
                    }
                }
            }
            startLocation.setLatitude(minLat);
            startLocation.setLongitude(minLon);
            startLocation.setTime(minTime);
            endLocation.setLatitude(maxLat);
            endLocation.setLongitude(maxLon);
            endLocation.setTime(maxTime);
        }

        // The centre is the midpoint of the box. For latitudes 40 to 42, h is (42 - 40) / 2 + 40 =
        // 41. When no track has an altitude, the two extreme values cancel and the altitude
        // becomes 0.
        Location center = new Location("KMZ exporter");
        center.setAltitude((startLocation.getAltitude() + endLocation.getAltitude()) / 2);
        double w = endLocation.getLongitude() - startLocation.getLongitude();
        double h = endLocation.getLatitude() - startLocation.getLatitude();
        h /= 2.0;
        w /= 2.0;
        h += startLocation.getLatitude();
        w += startLocation.getLongitude();
        center.setLatitude(h);
        center.setLongitude(w);

        // The file goes into the app's cache directory and replaces any earlier export with the
        // same base name.
        File outputFile = new File(((Context) contextRef.get()).getCacheDir(), fileBaseName
                + ".kmz");

        // The file is only marked for removal when the process exits, so it is still there for
        // sharing after this method returns.
        outputFile.deleteOnExit();

        FileOutputStream os = new FileOutputStream(outputFile);
        ZipOutputStream zos = new ZipOutputStream(os);

        // These times span all tracks, photos, notes and, when included, measures, and become the
        // writer's start and end times.
        long startTime = startLocation.getTime();
        long endTime = endLocation.getTime();
        // The KML document is written as the first entry, before the icon files it refers to by
        // relative path.
        zos.putNextEntry(new ZipEntry("doc.kml"));

        // The document is stamped with today's date in the device's date format, not with the
        // data's time span.
        String documentTagTime = DateFormat.getDateFormat((Context) contextRef.get()).format(System.currentTimeMillis());
        String documentTagDisplayName = ((Context) contextRef.get()).getPackageName() + " "
                + AppVersion.getVersionName((Context) contextRef.get()) + "  " + AppVersion.getBuildInfo();
        // The writer prints into the zip entry that was just opened. The project name comes from
        // the tag, which must be a ProjectInfo here.
        KmlWriter kmlWriter = new KmlWriter((Context) contextRef.get(),
                ((ProjectInfo) tag).name, documentTagTime, documentTagDisplayName, center, startTime,
                endTime, zos);
        // These relative paths match the entry names of the icons added after the document.
        kmlWriter.photoIcon = "files/camera.png";
        kmlWriter.noteIcon = "files/note.png";
        kmlWriter.compassIcon = "files/photocompass.png";

        // Set only when the list is non-empty; it decides whether the measure style is written.
        kmlWriter.hasMeasures = measures != null && measures.size() > 0;
        // Setup date/time formatters.
        java.text.DateFormat dateFormatter = DateFormat.getDateFormat(((Context) contextRef.get()).getApplicationContext());
        java.text.DateFormat timeFormatter = DateFormat.getTimeFormat(((Context) contextRef.get()).getApplicationContext());

        kmlWriter.dateFormat = dateFormatter;
        kmlWriter.timeFormat = timeFormatter;
        // Setup style maps
        kmlWriter.writeLine("   ", "<StyleMap id=\"multiTrack\">");
        kmlWriter.writeLine("      ", "<Pair>");
        kmlWriter.writeElement("         ", "key", "normal");
        kmlWriter.writeElement("         ", "styleUrl", "#multiTrack_n");
        kmlWriter.writeLine("      ", "</Pair>");
        kmlWriter.writeLine("      ", "<Pair>");
        kmlWriter.writeElement("         ", "key", "highlight");
        kmlWriter.writeElement("         ", "styleUrl", "#multiTrack_h");
        kmlWriter.writeLine("      ", "</Pair>");
        kmlWriter.writeLine("   ", "</StyleMap>");
        kmlWriter.writeLine("   ", "<Style id=\"multiTrack_n\">");
        kmlWriter.writeLine("      ", "<IconStyle>");
        kmlWriter.writeLine("         ", "<Icon>");
        kmlWriter.writeElement("            ", "href",
                "http://earth.google.com/images/kml-icons/track-directional/track-0.png");
        kmlWriter.writeLine("         ", "</Icon>");
        kmlWriter.writeLine("      ", "</IconStyle>");
        kmlWriter.writeLine("      ", "<LineStyle>");
        kmlWriter.writeElement("         ", "color", "99ffac59");
        kmlWriter.writeElement("         ", "width", "6");
        kmlWriter.writeLine("      ", "</LineStyle>");
        kmlWriter.writeLine("   ", "</Style>");
        kmlWriter.writeLine("   ", "<Style id=\"multiTrack_h\">");
        kmlWriter.writeLine("      ", "<IconStyle>");
        kmlWriter.writeElement("         ", "scale", "1.2");
        kmlWriter.writeLine("         ", "<Icon>");
        kmlWriter.writeElement("            ", "href",
                "http://earth.google.com/images/kml-icons/track-directional/track-0.png");
        kmlWriter.writeLine("         ", "</Icon>");
        kmlWriter.writeLine("      ", "</IconStyle>");
        kmlWriter.writeLine("      ", "<LineStyle>");
        kmlWriter.writeElement("         ", "color", "99ffac59");
        kmlWriter.writeElement("         ", "width", "8");
        kmlWriter.writeLine("      ", "</LineStyle>");
        kmlWriter.writeLine("   ", "</Style>");

        // Photo placemarks refer to this shared style by its id.
        if (kmlWriter.photoIcon != null)
        {
            kmlWriter.writeLine("   ", "<Style id=\"photoStyle\">");
            kmlWriter.writeLine("      ", "<IconStyle>");
            kmlWriter.writeLine("         ", "<Icon>");
            kmlWriter.writeElement("            ", "href", kmlWriter.photoIcon);
            kmlWriter.writeLine("         ", "</Icon>");
            kmlWriter
                    .writeLine("         ", "<hotSpot x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>");
            kmlWriter.writeLine("      ", "</IconStyle>");
            kmlWriter.writeLine("   ", "</Style>");
        }

        if (kmlWriter.noteIcon != null)
        {
            kmlWriter.writeLine("   ", "<Style id=\"noteStyle\">");
            kmlWriter.writeLine("      ", "<IconStyle>");
            kmlWriter.writeLine("         ", "<Icon>");
            kmlWriter.writeElement("            ", "href", kmlWriter.noteIcon);
            kmlWriter.writeLine("         ", "</Icon>");
            kmlWriter
                    .writeLine("         ", "<hotSpot x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\"/>");
            kmlWriter.writeLine("      ", "</IconStyle>");
            kmlWriter.writeLine("   ", "</Style>");
        }

        if (kmlWriter.hasMeasures)
        {
            kmlWriter.writeLine("   ", "<Style id=\"measureStyle\">");
            kmlWriter.writeLine("      ", "<LineStyle>");
            kmlWriter.writeLine("         ", "<color>ffff0055</color>");
            kmlWriter.writeLine("      ", "</LineStyle>");
            kmlWriter.writeLine("      ", "<PolyStyle>");
            kmlWriter.writeLine("         ", "<color>66000000</color>");
            kmlWriter.writeLine("      ", "</PolyStyle>");
            kmlWriter.writeLine("   ", "</Style>");
        }
        // Photo entries are written only when the list has items. Each photo can add a heading
        // placemark as well as its own placemark.
        if (((ArrayList) photos).size() > 0)
        {
            kmlWriter.startFolder("Photos");
            for (final Photo photo : (ArrayList<Photo>) photos)
            {
                // A photo whose file is missing gets no placemark, neither a heading marker nor a
                // picture.
                if (!photo.file.exists())
                {
                    // The physical file does not exist. We can't export this image.
                    continue;
                }
                Location photoLocation = new Location("foo2");
                photoLocation.setLatitude(Math.toDegrees(photo.position.latitude));
                photoLocation.setLongitude(Math.toDegrees(photo.position.longitude));
                photoLocation.setTime(photo.time);
                FileInputStream fis = new FileInputStream(
                        photo.file);
                // The image file is opened only to read its width and height, then closed before
                // any KML is written.
                ImageInfo imageInfo = new ImageInfo(fis);
                fis.close();
                // The preview height is fixed at 640 for landscape images and scaled for the rest.
                // A 3000 by 4000 portrait gives 4000 / 3000 * 640, which truncates to 853, and a
                // square image gives 640.
                int landscapeHeight = 640;
                int newheight;
                int actualwidth = imageInfo.width;
                int actualheight = imageInfo.height;
                if (actualwidth > actualheight)
                {
                    newheight = landscapeHeight;
                }
                else
                {
                    newheight = (int) (((double) actualheight / actualwidth) * landscapeHeight);
                }
                double heading = photo.heading;
                // -Double.MAX_VALUE marks a photo with no heading, which gets no compass
                // placemark.
                if (heading != -Double.MAX_VALUE)
                {
                    // Placemark showing the direction the photo was taken in.
                    String indent = kmlWriter.folder == null ? "   " : "      ";
                    String indent1 = indent + "   ";
                    String indent2 = indent1 + "   ";
                    String indent3 = indent2 + "   ";
                    String indent4 = indent3 + "   ";
                    long photoTime = photo.time;
                    kmlWriter.writeLine(indent, "<Placemark>");
                    kmlWriter.writeElement(indent1, "visibility", "1");
                    kmlWriter.writeElement(indent1, "open", "0");
                    String lookAtIndent = indent1 + "   ";
                    kmlWriter.writeLine(indent1, "<LookAt>");
                    long kmlEndTime = kmlWriter.endTime;
                    // The time span is added only when the writer has a non-zero end time.
                    if (kmlEndTime != 0L)
                    {
                        kmlWriter.writeLine(lookAtIndent, "<gx:TimeSpan>");
                        kmlWriter.writeElement(lookAtIndent + "   ", "begin", kmlWriter.formatTime(kmlWriter.startTime));
                        kmlWriter.writeElement(lookAtIndent + "   ", "end", kmlWriter.formatTime(kmlEndTime));
                        kmlWriter.writeLine(lookAtIndent, "</gx:TimeSpan>");
                    }
                    kmlWriter.writeElement(lookAtIndent, "longitude", String.valueOf(photoLocation.getLongitude()));
                    kmlWriter.writeElement(lookAtIndent, "latitude", String.valueOf(photoLocation.getLatitude()));
                    kmlWriter.writeLine(lookAtIndent, "<altitude>0</altitude>");
                    kmlWriter.writeElement(lookAtIndent, "heading", String.valueOf(heading));
                    kmlWriter.writeElement(lookAtIndent, "tilt", String.valueOf(0.0));
                    kmlWriter.writeElement(lookAtIndent, "range", String.valueOf(500.0));
                    kmlWriter.writeLine(indent1, "</LookAt>");
                    kmlWriter.writeLine(indent1, "<TimeStamp>");
                    kmlWriter.writeElement(indent2 + "   ", "when", kmlWriter.formatTime(photoTime));
                    kmlWriter.writeLine(indent1, "</TimeStamp>");
                    // An inline style rotates the compass icon to the photo's heading and anchors
                    // it at the middle of its bottom edge.
                    kmlWriter.writeLine(indent1, "<Style id=\"blank\">");
                    kmlWriter.writeLine(indent2, "<IconStyle>");
                    kmlWriter.writeElement(indent3, "heading", String.valueOf(heading));
                    kmlWriter.writeLine(indent3, "<Icon>");
                    kmlWriter.writeElement(indent4, "href", kmlWriter.compassIcon);
                    kmlWriter.writeLine(indent3, "</Icon>");
                    kmlWriter.writeLine(indent3, "<hotSpot x=\"0.5\" y=\"0.0\" xunits=\"fraction\" yunits=\"fraction\"/>");
                    kmlWriter.writeLine(indent2, "</IconStyle>");
                    kmlWriter.writeLine(indent1, "</Style>");
                    kmlWriter.writeLine(indent1, "<Point>");
                    kmlWriter.writeElement(indent2, "coordinates", photoLocation.getLongitude() + "," + photoLocation.getLatitude() + ",0");
                    kmlWriter.writeLine(indent1, "</Point>");
                    kmlWriter.writeLine(indent, "</Placemark>");
                }
                final String photoName = photo.name;

                // File URL of the photo, shown in the description.
                final URL fileUrl = new URL("file://" + photo.file.getAbsolutePath());

                String indent = kmlWriter.folder == null ? "   " : "      ";
                String indent1 = indent + "   ";
                long photoTime = photo.time;
                Date date = new Date(photoTime);
                String dateText = kmlWriter.dateFormat.format(date) + " " + kmlWriter.timeFormat.format(date);
                kmlWriter.writeLine(indent, "<Placemark>");
                // The name is HTML-encoded, while the description goes inside CDATA so its markup
                // is kept as written.
                kmlWriter.writeElement(indent1, "name", TextUtils.htmlEncode(photoName));
                StringBuilder description = new StringBuilder("<![CDATA[");
                description.append(dateText);
                String comment = photo.comment;
                if (comment != null && !comment.trim().isEmpty())
                {
                    description.append("<br>");
                    description.append(TextUtils.htmlEncode(comment));
                }
                // The description shows the date, the optional comment, and the photo at the
                // computed height.
                kmlWriter.writeElement(indent1, "description",
                        description.append("<br><img src=\"").append(fileUrl)
                        .append(String.format(Locale.getDefault(), "\"  height=\"%d\" />", newheight))
                        .append("]]>").toString());
                kmlWriter.writeElement(indent1, "visibility", "1");
                kmlWriter.writeElement(indent1, "open", "0");
                // Unlike the heading placemark, this one uses the writer's own view block.
                kmlWriter.writeLookAt(indent1, photoLocation);
                kmlWriter.writeLine(indent1, "<TimeStamp>");
                kmlWriter.writeElement(indent1 + "   ", "when", kmlWriter.formatTime(photoTime));
                kmlWriter.writeLine(indent1, "</TimeStamp>");
                if (kmlWriter.photoIcon != null)
                {
                    kmlWriter.writeElement(indent1, "styleUrl", "#photoStyle");
                }
                kmlWriter.writeLine(indent1, "<Point>");
                kmlWriter.writeElement(indent1, "coordinates", photoLocation.getLongitude() + "," + photoLocation.getLatitude() + ",0");
                kmlWriter.writeLine(indent1, "</Point>");
                kmlWriter.writeLine(indent, "</Placemark>");
            }
        }


        // Each note becomes one placemark. Its title is taken from the start of the text and its
        // full text goes in the description.
        if (((ArrayList) notes).size() > 0)
        {
            kmlWriter.startFolder("Notes");
            for (final Note note : (ArrayList<Note>) notes)
            {
                Location noteLocation = new Location("foo2");
                noteLocation.setLatitude(Math.toDegrees(note.position.latitude));
                noteLocation.setLongitude(Math.toDegrees(note.position.longitude));
                noteLocation.setTime(note.time);
                String noteTitle = "";
                // The title is at most the first four words and stops after a word ending in a
                // period; periods are then removed. "Check pipe. Then fill" gives "Check pipe",
                // while "Fix the north fence gate" gives "Fix the north fence " with a trailing
                // space.
                String[] noteWords = note.text.split(" ");
                int maxI = Math.min(4, noteWords.length);
                for (int i = 0; i < maxI; i++)
                {
                    noteTitle += noteWords[i];
                    if (noteWords[i].endsWith(".")) break;
                    noteTitle += " ";
                }
                noteTitle = noteTitle.replace(".", "");
                String noteText = note.text;
                String indent = kmlWriter.folder == null ? "   " : "      ";
                String indent1 = indent + "   ";
                long noteTime = note.time;
                Date date = new Date(noteTime);
                String dateText = kmlWriter.dateFormat.format(date) + " " + kmlWriter.timeFormat.format(date);
                kmlWriter.writeLine(indent, "<Placemark>");
                kmlWriter.writeElement(indent1, "name", TextUtils.htmlEncode(noteTitle));
                StringBuilder description = new StringBuilder("<![CDATA[");
                description.append(dateText);
                description.append("<br>");
                // The full note text follows the date and is always present, while the comment is
                // added only when it has visible characters.
                description.append(TextUtils.htmlEncode(noteText));
                String comment = note.comment;
                if (comment != null && !comment.trim().isEmpty())
                {
                    description.append("<br>");
                    description.append(TextUtils.htmlEncode(comment));
                }
                kmlWriter.writeElement(indent1, "description", description.append("]]>").toString());
                kmlWriter.writeElement(indent1, "visibility", "1");
                kmlWriter.writeElement(indent1, "open", "0");
                kmlWriter.writeLookAt(indent1, noteLocation);
                kmlWriter.writeLine(indent1, "<TimeStamp>");
                kmlWriter.writeElement(indent1 + "   ", "when", kmlWriter.formatTime(noteTime));
                kmlWriter.writeLine(indent1, "</TimeStamp>");
                if (kmlWriter.photoIcon != null)
                {
                    kmlWriter.writeElement(indent1, "styleUrl", "#noteStyle");
                }
                kmlWriter.writeLine(indent1, "<Point>");
                kmlWriter.writeElement(indent1, "coordinates", noteLocation.getLongitude() + "," + noteLocation.getLatitude() + ",0");
                kmlWriter.writeLine(indent1, "</Point>");
                kmlWriter.writeLine(indent, "</Placemark>");
            }
        }

        // Each track becomes a placemark holding a gx:Track with all its times followed by all its
        // coordinates.
        if (tracks.size() > 0)
        {
            kmlWriter.startFolder("Tracks");
            int trackCount = 0;
            for (final Track track : tracks)
            {
                String trackName = track.name;
                // Unnamed tracks are numbered by counting only the unnamed ones. The names "A", ""
                // and null become "A", "Track 1" and "Track 2".
                if (trackName == null
                        || trackName.equals(""))
                {
                    ++trackCount;
                    trackName = "Track " + (trackCount);
                }
                String indent = kmlWriter.folder == null ? "   " : "      ";
                String indent1 = indent + "   ";
                kmlWriter.out.print(indent);
                kmlWriter.out.println("<Placemark>");
                kmlWriter.writeElement(indent1, "name", TextUtils.htmlEncode(trackName));
                // The first point gives the description date. A track with no points makes next()
                // throw, which ends the whole export.
                Location trackLocation = track.points.iterator().next();
                Date date = new Date(trackLocation.getTime());
                String dateText = kmlWriter.dateFormat.format(date) + " " + kmlWriter.timeFormat.format(date);
                String comment = track.comment;
                StringBuilder description = new StringBuilder("<![CDATA[").append(dateText).append("<br>");
                if (comment != null && !comment.trim().isEmpty())
                {
                    description.append(TextUtils.htmlEncode(comment));
                }
                kmlWriter.writeElement(indent1, "description", description.append("]]>").toString());
                kmlWriter.writeElement(indent1, "styleUrl", "#multiTrack");
                kmlWriter.writeLine(indent1, "<gx:Track>");
                // All times are written first and all coordinates second, in the same order, so
                // the nth time pairs with the nth coordinate.
                for (TrackPoint point : track.points)
                {
                    kmlWriter.writeElement(indent1, "when", kmlWriter.formatTime(point.getTime()));
                }
                for (TrackPoint point : track.points)
                {
                    // KML needs '.' as the decimal separator in every locale.
                    kmlWriter.writeElement(indent1, "gx:coord", String.format(Locale.US, "%f %f %d",
                            point.getLongitude(), point.getLatitude(), (int) point.getAltitude()));
                }
                kmlWriter.writeLine(indent1, "</gx:Track>");
                kmlWriter.writeLine(indent, "</Placemark>");
            }
        }

        // Measures are written under the same geographic-system condition used for the bounding
        // box.
        if(measures != null && measures.size() > 0 && coordinateSystem != null && coordinateSystem.geographic)
        {
            kmlWriter.startFolder("Measure Areas");
            for(Measure m : measures)
            {
                if(m.shape.vertices.size() <= 1)
                {
                    //not a polygon
                    continue;
                }
                ArrayList<GeoPoint> verts = KmlWriter.toGeoPoints(coordinateSystem, m);
                String indent = kmlWriter.folder == null ? "   " : "      ";
                String indent1 = indent + "   ";
                String indent2 = indent1 + "   ";
                kmlWriter.writeLine(indent, "<Placemark>");
                // Each area's name and description come from the measure, and its polygon is built
                // from the converted vertices.
                kmlWriter.writeElement(indent1, "name", TextUtils.htmlEncode(m.name));
                String comment = m.comment;
                String commentText;
                if (comment != null && !comment.trim().isEmpty())
                {
                    commentText = comment;
                }
                else
                {
                    commentText = null;
                }
                StringBuilder description = new StringBuilder("<![CDATA[");
                MeasureResult result = m.result;
                String measureNotes = m.notes;
                boolean metric = result.metric;
                // The result's metric flag chooses the writer's metric or imperial unit labels for
                // length and area.
                String lengthUnit = metric ? kmlWriter.lengthUnitMetric : kmlWriter.lengthUnitImperial;
                String areaUnit = metric ? kmlWriter.areaUnitMetric : kmlWriter.areaUnitImperial;
                // Values are written with one decimal place and grouping. For example, 1234.56
                // gives "1,234.6", with separators taken from the default locale.
                DecimalFormat format = new DecimalFormat("##,###,###.#");
                format.setDecimalSeparatorAlwaysShown(true);
                format.setMinimumFractionDigits(1);
                StringBuilder table = new StringBuilder("<table style=\"margin-left:20px\"><tr style=\"border-bottom:1px; border-bottom-color:#666666\">");
                table.append("</tr><tr height=\"2px\"><td  nowrap align=\"right\" style=\"padding-right: 10px;\"><strong>Length:</strong></td><td nowrap align=\"right\">");
                table.append(format.format(result.length));
                table.append("</td><td nowrap align=\"left\">");
                table.append(lengthUnit);
                table.append("</td></tr><tr height=\"2px\"><td nowrap align=\"right\" style=\"padding-right: 10px;\"><strong>Area:</strong></td><td nowrap align=\"right\">");
                table.append(format.format(result.area));
                table.append("</td><td nowrap align=\"left\">");
                table.append(areaUnit);
                table.append("</td></tr></table><br>");
                // The notes text must not be null, because its length is read directly.
                if (measureNotes.length() > 0)
                {
                    table.append("<strong>Notes:&emsp;<span>");
                    // Escape the markup before inserting the line breaks, and keep "]]" out of the CDATA section.
                    String notesText = measureNotes.replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
                    // Repeated until no "]]" is left, so "a]]]b" becomes "a]]b" and then "a]b".
                    while (notesText.contains("]]"))
                    {
                        notesText = notesText.replace("]]", "]");
                    }
                    table.append(notesText);
                    table.append("</span></strong><br>");
                }
                if (commentText != null)
                {
                    table.append("<br>");
                    table.append(TextUtils.htmlEncode(commentText));
                }
                kmlWriter.writeElement(indent1, "description",
                        description.append(table.append("<br>").append(m.details).toString()).append("]]>").toString());
                kmlWriter.writeElement(indent1, "styleUrl", "#measureStyle");
                kmlWriter.writeLine(indent1, "<Polygon>");
                kmlWriter.writeElement(indent2, "tessellate", "1");
                kmlWriter.writeLine(indent2, "<outerBoundaryIs>");
                kmlWriter.writeLine(indent2, "<LinearRing>");
                kmlWriter.writeLine(indent2, "<coordinates>");
                for (GeoPoint v : verts)
                {
                    // Vertices go straight to the output stream as longitude,latitude pairs in
                    // degrees, separated by spaces. Double's string form always uses '.' as the
                    // decimal point.
                    kmlWriter.out.print(Math.toDegrees(v.longitude));
                    kmlWriter.out.print(",");
                    kmlWriter.out.print(Math.toDegrees(v.latitude));
                    kmlWriter.out.print(" ");
                }
                kmlWriter.writeLine(indent2, "</coordinates>");
                kmlWriter.writeLine(indent2, "</LinearRing>");
                kmlWriter.writeLine(indent2, "</outerBoundaryIs>");
                kmlWriter.writeLine(indent1, "</Polygon>");
                kmlWriter.writeLine(indent, "</Placemark>");
            }
        }

        // If a folder is still open, its closing tag is written before the document and root
        // elements end.
        if (kmlWriter.folder != null)
        {
            kmlWriter.writeLine("   ", "</Folder>");
        }
        kmlWriter.out.println("</Document>");
        kmlWriter.out.println("</kml>");
        kmlWriter.out.flush();
        // The writer's stream is flushed and dropped, but the zip stays open for the icon entries.
        kmlWriter.out = null;
        zos.closeEntry();

        // Each icon is copied from a raw resource in chunks of up to 10000 bytes. The loop stops
        // when read returns -1 at the end of the stream.
        zos.putNextEntry(new ZipEntry("files/camera.png"));
        InputStream iconInputStream = ((Context) contextRef.get()).getResources().openRawResource(R.drawable.map_camera3);
        byte data[] = new byte[10000];
        int count;
        while ((count = iconInputStream.read(data)) > 0)
        {
            zos.write(data, 0, count);
        }
        iconInputStream.close();
        zos.closeEntry();

        zos.putNextEntry(new ZipEntry("files/note.png"));
        iconInputStream = ((Context) contextRef.get()).getResources().openRawResource(R.drawable.map_note_pushpin);
        while ((count = iconInputStream.read(data)) > 0)
        {
            zos.write(data, 0, count);
        }
        iconInputStream.close();
        zos.closeEntry();

        zos.putNextEntry(new ZipEntry("files/photocompass.png"));
        iconInputStream = ((Context) contextRef.get()).getResources().openRawResource(R.drawable.allaroundx);
        while ((count = iconInputStream.read(data)) > 0)
        {
            zos.write(data, 0, count);
        }
        iconInputStream.close();
        zos.closeEntry();
        // Closing the zip writes its directory and also closes the file stream underneath.
        zos.close();
        return outputFile;
    }
}
