/*
 * Pairs a tiled image with a visibility flag that starts on; a hidden layer's tiles are not read.
 */
package project;

import surface.TiledImage;

/** A layer of the project that shows a tiled image. */
public class ImageLayer
{
    public final TiledImage image;
    public boolean visible = true;

    public ImageLayer(TiledImage image)
    {
        this.image = image;
    }

    public boolean isVisible()
    {
        return visible;
    }
}
