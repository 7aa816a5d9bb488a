/*
 * Answers whether permissions are granted, refused or worth explaining, and asks Android for them,
 * always through the activity of the given context. requestPermissions writes each requested
 * permission into a private shared-preferences file before it asks, and isDenied reads those flags
 * back. As a result, a permission counts as denied only after it has been requested.
 * hasPermissions, someDenied and allDenied each loop over the array using isGranted or isDenied.
 */
package com.elsarix.core.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elsarix.core.utils.IExtensionContext;

/**
 * Android permissions of the AIR activity. Android reports a permission never asked for and one
 * refused alike, so the permissions asked for are remembered: a permission is denied once it was
 * asked for, is not granted and Android shows no rationale for asking again.
 */
public class Authorisation
{
    /**
     * Name of the private preferences file where each requested permission is stored as true. No
     * entry is ever removed here.
     */
    private static final String PREFERENCES = "com.elsarix.core.auth.requested";

    /**
     * Request code sent with the permission request. It differs from the scan activity's request
     * code.
     */
    private static final int RC_PERMISSIONS = 9434522;


    private IExtensionContext _extContext;


    public Authorisation( IExtensionContext context )
    {
        _extContext = context;
    }



    /**
     * True for an empty array, since the loop finds nothing ungranted.
     */
    public boolean hasPermissions( String[] permissions )
    {
        for (String permission : permissions)
        {
            if (!isGranted( permission ))
            {
                return false;
            }
        }
        return true;
    }


    public boolean shouldExplainPermissions( String[] permissions )
    {
        for (String permission : permissions)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale( activity(), permission ))
            {
                return true;
            }
        }
        return false;
    }


    /**
     * False for an empty array.
     */
    public boolean someDenied( String[] permissions )
    {
        for (String permission : permissions)
        {
            if (isDenied( permission ))
            {
                return true;
            }
        }
        return false;
    }


    /**
     * True for an empty array, since no permission fails the test.
     */
    public boolean allDenied( String[] permissions )
    {
        for (String permission : permissions)
        {
            if (!isDenied( permission ))
            {
                return false;
            }
        }
        return true;
    }


    /**
     * Asks Android for the permissions through the AIR activity; the answer comes later.
     */
    public boolean requestPermissions( String[] permissions )
    {
        // The flags are written before the request, so a refusal reported later already counts in
        // isDenied.
        SharedPreferences.Editor requested = preferences().edit();
        for (String permission : permissions)
        {
            requested.putBoolean( permission, true );
        }
        requested.apply();

        // Always answers true. The answer only means the request was made, not that it was
        // granted.
        ActivityCompat.requestPermissions( activity(), permissions, RC_PERMISSIONS );
        return true;
    }



    private boolean isGranted( String permission )
    {
        return ContextCompat.checkSelfPermission( activity(), permission ) == PackageManager.PERMISSION_GRANTED;
    }


    private boolean isDenied( String permission )
    {
        // Example: requested, refused with no rationale left to show, and not granted gives
        // denied. Refused once while Android still shows a rationale gives not denied. Never
        // requested also gives not denied.
        return preferences().getBoolean( permission, false )
                && !isGranted( permission )
                && !ActivityCompat.shouldShowRequestPermissionRationale( activity(), permission );
    }


    private SharedPreferences preferences()
    {
        return activity().getSharedPreferences( PREFERENCES, Context.MODE_PRIVATE );
    }


    private Activity activity()
    {
        return _extContext.getActivity();
    }

}
