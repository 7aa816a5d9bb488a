/*
 * Stand-in for ZBar's Android binding (net.sourceforge.zbar): an image for ImageScanner. Its data is
 * read as Y800, 8-bit greyscale, one line after another; an NV21 camera frame starts with such a plane.
 */
package net.sourceforge.zbar;

public class Image
{
    final int   width;
    final int   height;
    byte[]      data;


    public Image( int width, int height, String format )
    {
        this.width = width;
        this.height = height;
    }


    public void setData( byte[] data )
    {
        this.data = data;
    }
}
