/*
 * Logs an exception and its stack trace at error level, tagged with this class's name.
 */
package com.elsarix.extension.scanner.utils;

import android.util.Log;

public class Errors
{
    private static final String TAG = Errors.class.getSimpleName();


    public static void handleException( Exception e )
    {
        Log.e( TAG, String.valueOf( e.getMessage() ), e );
    }

}
