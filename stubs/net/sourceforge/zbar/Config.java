/*
 * Stand-in for ZBar's Android binding (net.sourceforge.zbar): the configuration numbers that
 * ImageScanner.setConfig takes, as ZBar numbers them.
 */
package net.sourceforge.zbar;

public class Config
{
    public static final int ENABLE = 0;
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
