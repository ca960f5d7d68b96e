// Stand-in for the maker's com.agtek.geometry library, which can't be had: the length and area of
// a measure, in metric or imperial units.
package com.agtek.geometry;

public class MeasureResult
{
    public boolean metric;
    public double length;
    public double area;

    public MeasureResult(boolean metric, double length, double area)
    {
        this.metric = metric;
        this.length = length;
        this.area = area;
    }
}
