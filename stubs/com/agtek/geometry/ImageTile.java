// Stand-in for the maker's com.agtek.geometry library, which can't be had: one tile of a tiled
// image, with its bounds in plan coordinates and the image read for it.
package com.agtek.geometry;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class ImageTile
{
    public final String name;
    public final Polygon bounds;
    public final PlanPoint center;
    public final ArrayList<ImageTile> neighbors = new ArrayList<>();
    public int useCount;
    public Bitmap surface;
    public boolean tooLarge;
    public boolean errorReported;

    public ImageTile(String name, Polygon bounds)
    {
        this.name = name;
        this.bounds = bounds;
        double x = 0;
        double y = 0;
        for (PlanPoint v : bounds.vertices)
        {
            x += v.x / bounds.vertices.size();
            y += v.y / bounds.vertices.size();
        }
        center = new PlanPoint(x, y);
    }

    public boolean isLoaded()
    {
        return surface != null;
    }

    public void release()
    {
        if (surface != null)
        {
            surface.recycle();
            surface = null;
        }
    }

    public String getDisplayName()
    {
        return "Tile " + name;
    }
}
