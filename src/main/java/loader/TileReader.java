/*
 * Loads each tile's bitmap from a file in one folder that is named after the tile, decoding the
 * whole image into memory.
 */
package loader;

import android.graphics.BitmapFactory;

import com.agtek.geometry.ImageTile;

import java.io.File;

/** Reads tile images from a tiled image's backing folder, which holds one file a tile, named by the tile. */
public class TileReader
{
    private final File folder;

    public TileReader(File folder)
    {
        this.folder = folder;
    }

    /** Sets the tile's surface, or leaves it null when the tile's file can't be decoded. */
    public void read(ImageTile tile)
    {
        // The tile's name is used as a path inside the folder.
        tile.surface = BitmapFactory.decodeFile(new File(folder, tile.name).getPath());
    }
}
