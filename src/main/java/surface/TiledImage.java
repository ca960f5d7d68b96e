/*
 * Holds an image's backing file and a status code, which starts at -1 and is changed through
 * setStatus.
 */
package surface;

import java.io.File;

/** An image shown in tiles, read from its backing file. */
public class TiledImage
{
    public File file;
    /** 0 once the tiles in use are read. */
    public int status = -1;

    public TiledImage(File file)
    {
        this.file = file;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }
}
