/*
 * Holds a measured polygon on the plan with its name, time and computed result; notes and details
 * start empty, while the comment starts null.
 */
package project;

import com.agtek.geometry.MeasureResult;
import com.agtek.geometry.Polygon;

/** An area measured on the plan. */
public class Measure
{
    public Polygon shape;
    /** In milliseconds since 1970. */
    public long time;
    public String name;
    public String comment;
    public MeasureResult result;
    public String notes = "";
    public String details = "";

    public Measure(String name, Polygon shape, MeasureResult result, long time)
    {
        this.name = name;
        this.shape = shape;
        this.result = result;
        this.time = time;
    }
}
