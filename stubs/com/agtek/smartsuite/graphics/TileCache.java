// Stand-in for the maker's com.agtek.smartsuite.graphics renderer, which can't be had: the tiles
// of the image shown, the current one and those that are to stay in memory.
package com.agtek.smartsuite.graphics;

import com.agtek.geometry.ImageTile;

import java.util.ArrayList;

public class TileCache
{
    public ArrayList<ImageTile> tiles = new ArrayList<>();
    public ImageTile current;
    public ArrayList<ImageTile> active = new ArrayList<>();
    public boolean needsLoad;
    /** Set when memory is short: only the current tile is kept. */
    public boolean restricted;

    /** Frees the images of the tiles that are neither the given one nor, unless restricted, its neighbours. */
    public void select(ImageTile tile)
    {
        for (ImageTile other : tiles)
        {
            if (other != tile && (restricted || !tile.neighbors.contains(other)))
            {
                other.release();
            }
        }
    }

    public boolean isRestricted()
    {
        return restricted;
    }
}
