// Stand-in for the maker's com.agtek.smartsuite.graphics renderer, which can't be had: the
// project view, which draws nothing here; it keeps the view's origin and the tile cache.
package com.agtek.smartsuite.graphics;

import android.content.Context;
import android.view.View;

import com.agtek.geometry.PlanPoint;

public class ProjectGLView extends View
{
    public final Renderer renderer = new Renderer();
    public final TileCache tileCache = new TileCache();

    public ProjectGLView(Context context)
    {
        super(context);
    }

    public static class Renderer
    {
        public final Projection project = new Projection();
    }

    public static class Projection
    {
        /** The plan point at the view's centre. */
        public PlanPoint origin = new PlanPoint(0, 0);

        public PlanPoint getOrigin()
        {
            return origin;
        }
    }
}
