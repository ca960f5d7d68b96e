// Stand-in for the maker's com.agtek.smartsuite.graphics renderer, which can't be had: a tile and
// its distance from the view's origin, nearest first.
package com.agtek.smartsuite.graphics;

import com.agtek.geometry.ImageTile;

public class TileDistance implements Comparable<TileDistance>
{
    public ImageTile tile;
    public double distance;

    @Override
    public int compareTo(TileDistance other)
    {
        return Double.compare(distance, other.distance);
    }
}
