/*
 * Holds the project's name, which can change and also names exported files.
 */
package data;

/** The open project's description. */
public class ProjectInfo
{
    public String name;

    public ProjectInfo(String name)
    {
        this.name = name;
    }
}
