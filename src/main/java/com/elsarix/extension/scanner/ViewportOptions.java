/*
 * Holds the on-screen rectangle for a viewport scan; frame is null until it is set.
 */
package com.elsarix.extension.scanner;

import android.graphics.Rect;

public class ViewportOptions
{
    /**
     * The viewport frame
     */
    public Rect frame;


}
