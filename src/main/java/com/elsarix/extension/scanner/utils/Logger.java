/*
 * Writes debug log lines after filling the message's format specifiers with the given arguments.
 */
package com.elsarix.extension.scanner.utils;

import android.util.Log;

public class Logger
{

    public static void d( String tag, String message, Object... args )
    {
        Log.d( tag, String.format( message, args ) );
    }

}
