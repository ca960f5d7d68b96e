// Stand-in for the maker's com.agtek.geometry library, which can't be had: a point in plan
// coordinates, in metres east (x) and north (y).
package com.agtek.geometry;

public class PlanPoint
{
    public double x;
    public double y;

    public PlanPoint(double x, double y)
    {
        this.x = x;
        this.y = y;
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }

    public double distance(PlanPoint other)
    {
        return Math.hypot(x - other.x, y - other.y);
    }
}
