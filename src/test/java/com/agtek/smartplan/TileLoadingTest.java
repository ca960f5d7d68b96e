/*
 * Drives loadTiles against the project view's tile cache, setting the cache's tiles and the
 * renderer's origin directly and waiting with Tasks. The tests check which tile becomes current:
 * the selected one, otherwise the most used tile under the origin. They also check which tiles
 * become active, that their images are read from the folder, and that the image's status becomes
 * 0. Finally they check how a hidden layer, an unreadable file and a tile marked too large are
 * handled.
 */
package com.agtek.smartplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.agtek.geometry.ImageTile;
import com.agtek.geometry.PlanPoint;
import com.agtek.geometry.Polygon;
import com.agtek.smartsuite.graphics.TileCache;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import project.ImageLayer;
import surface.TiledImage;

@RunWith(RobolectricTestRunner.class)
public class TileLoadingTest
{
    private SmartPlanActivity activity;
    private TileCache cache;
    private File folder;

    @Before
    public void start()
    {
        activity = Robolectric.setupActivity(SmartPlanActivity.class);
        cache = activity.view.tileCache;
        folder = new File(activity.getCacheDir(), "tiles");
        folder.mkdirs();
    }

    /** A 10 m tile with its lower left corner at (x, y). */
    private static ImageTile tile(String name, double x, double y)
    {
        return new ImageTile(name, new Polygon(new PlanPoint(x, y), new PlanPoint(x + 10, y),
                new PlanPoint(x + 10, y + 10), new PlanPoint(x, y + 10)));
    }

    /** A 3 x 3 grid of tiles, each a neighbour of those around it, with an image file each. */
    private ArrayList<ImageTile> grid() throws Exception
    {
        ArrayList<ImageTile> tiles = new ArrayList<>();
        for (int i = 0; i < 9; i++)
        {
            // Tile i sits at column i % 3 and row i / 3, so tile 4 is the centre square from 10 to
            // 20 on both axes.
            tiles.add(tile("tile" + i + ".png", i % 3 * 10, i / 3 * 10));
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "tile" + i + ".png"));
        }
        for (ImageTile a : tiles)
        {
            for (ImageTile b : tiles)
            {
                // Side-by-side centres are 10 apart and diagonal ones about 14.1, both under 15,
                // so the centre tile gets all eight others as neighbours.
                if (a != b && a.center.distance(b.center) < 15)
                {
                    a.neighbors.add(b);
                }
            }
        }
        return tiles;
    }

    private ImageLayer load(ImageLayer layer, ImageTile selected, double x, double y) throws Exception
    {
        // Set before loading, because the current tile is chosen from what lies under the origin.
        activity.view.renderer.project.origin = new PlanPoint(x, y);
        activity.loadTiles(layer, selected);
        Tasks.finish();
        return layer;
    }

    /** Picks the current and active tiles only: the image has no backing file to read. */
    private void select(ImageTile selected, double x, double y) throws Exception
    {
        load(new ImageLayer(new TiledImage(null)), selected, x, y);
    }

    @Test
    public void loadsTheTilesAroundTheOriginFromTheFolder() throws Exception
    {
        cache.tiles = grid();
        ImageLayer layer = new ImageLayer(new TiledImage(folder));
        // (15, 15) is the centre of tile 4.
        activity.view.renderer.project.origin = new PlanPoint(15, 15);
        activity.loadTiles(layer, null);
        Tasks.waitForBackground();
        // One post shows the loading text before the task ends.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("Loading image tiles", activity.statusLine.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(cache.tiles.get(4), cache.current);
        // All nine are active: the centre tile and its eight neighbours.
        assertEquals(9, cache.active.size());
        for (ImageTile tile : cache.tiles)
        {
            assertNotNull(tile.name, tile.surface);
        }
        assertEquals(0, layer.image.status);
    }

    @Test
    public void theCurrentTileIsTheMostUsedUnderTheOriginOrTheSelectedOne() throws Exception
    {
        ImageTile a = tile("a", 0, 0);
        // b overlaps a from 5 to 10 on each axis, so the origin (7, 7) lies under both, while c
        // lies under neither.
        ImageTile b = tile("b", 5, 5);
        ImageTile c = tile("c", 20, 0);
        cache.tiles = new ArrayList<>(Arrays.asList(a, b, c));
        a.useCount = 1;
        b.useCount = 1;
        cache.current = b;
        // With equal use counts, the tile that is already current stays current.
        select(null, 7, 7);
        assertSame("a tie keeps the current tile", b, cache.current);
        a.useCount = 2;
        select(null, 7, 7);
        assertSame(a, cache.current);
        // (50, 50) lies under no tile.
        select(null, 50, 50);
        assertSame("no tile under the origin keeps the current one", a, cache.current);

        // A selected tile wins even when it is away from the origin; afterwards c's count is
        // expected to be 1, and a's to drop from 2 to 1.
        select(c, 7, 7);
        assertSame(c, cache.current);
        assertEquals(1, a.useCount);
        assertEquals(1, c.useCount);
        select(c, 7, 7);
        assertEquals(1, c.useCount);
    }

    @Test
    public void theActiveTilesAreTheNearestSixteenNeighboursUnlessRestricted() throws Exception
    {
        ArrayList<ImageTile> row = new ArrayList<>();
        // Inserting at the front from 30 down to 0 leaves the row ordered t0 to t30, 10 m apart
        // along x.
        for (int i = 30; i >= 0; i--)
        {
            row.add(0, tile("t" + i, i * 10, 0));
        }
        ImageTile first = row.get(0);
        // Only the first tile has neighbours: all thirty others.
        first.neighbors.addAll(row.subList(1, 31));
        cache.tiles = row;
        select(null, 5, 5);
        // The origin lies in t0, so the active list is t0 and its 16 nearest neighbours, t1 to
        // t16.
        assertEquals(row.subList(0, 17), cache.active);

        // A restricted cache keeps only the current tile active.
        cache.restricted = true;
        select(null, 5, 5);
        assertEquals(Arrays.asList(first), cache.active);
    }

    @Test
    public void failuresAreReportedAndAHiddenLayerReadsNothing() throws Exception
    {
        cache.tiles = grid();
        ImageLayer layer = new ImageLayer(new TiledImage(folder));
        // A hidden layer chooses no current tile and reads no image.
        layer.visible = false;
        load(layer, null, 15, 15);
        assertNull(cache.current);
        assertNull(cache.tiles.get(4).surface);

        // Text in place of a PNG makes tile 4's decode fail; the status line names the tile, and
        // the status stays -1.
        Files.write(new File(folder, "tile4.png").toPath(), "not an image".getBytes());
        layer.visible = true;
        load(layer, null, 15, 15);
        assertEquals("Image tile4.png failed to load", activity.statusLine.getText().toString());
        assertEquals(-1, layer.image.status);

        // A tile marked too large is reported as an error from the task and stays unloaded.
        cache.tiles.get(4).tooLarge = true;
        load(layer, null, 15, 15);
        assertEquals("Error: Tile tile4.png too large to read into memory", activity.statusLine.getText().toString());
        assertFalse(cache.tiles.get(4).isLoaded());
    }
}
