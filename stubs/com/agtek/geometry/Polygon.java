// Stand-in for the maker's com.agtek.geometry library, which can't be had: a shape in plan
// coordinates, used for a measure's area and an image tile's bounds.
package com.agtek.geometry;

import java.util.ArrayList;
import java.util.Arrays;

public class Polygon
{
    public final ArrayList<PlanPoint> vertices;

    public Polygon(PlanPoint... vertices)
    {
        this.vertices = new ArrayList<>(Arrays.asList(vertices));
    }

    /** Even-odd rule: a ray to the east crosses the outline an odd number of times. */
    public boolean contains(PlanPoint p)
    {
        boolean inside = false;
        for (int i = 0, j = vertices.size() - 1; i < vertices.size(); j = i++)
        {
            PlanPoint a = vertices.get(i);
            PlanPoint b = vertices.get(j);
            if ((a.y > p.y) != (b.y > p.y) && p.x < a.x + (p.y - a.y) * (b.x - a.x) / (b.y - a.y))
            {
                inside = !inside;
            }
        }
        return inside;
    }
}
