/*
 * Checks the information functions and the camera permission functions by name through AirHost.
 * Robolectric's application and package-manager shadows stand in for the device and for the user's
 * choices. isSupported follows whether a camera is present, and hasAuthorisation follows the
 * CAMERA grant. authorisationStatus tells four states apart, based on whether the permission is
 * granted, whether it was ever requested, and whether Android asks for a rationale.
 */
package com.elsarix.extension.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * isSupported, version, implementation, getScannerAlgorithm, getScannerVersion, and the camera
 * authorisation functions, through the context's functions.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoAndAuthorisationTest
{
    private final AirHost host = new AirHost();

    @After
    public void close()
    {
        host.close();
    }


    private String status()
    {
        // Answers with one of the status strings that the last test steps through.
        return host.call( "authorisationStatus" ).getAsString();
    }


    @Test
    public void infoFunctionsAnswer()
    {
        // isSupported stays false until AirHost supplies a back camera.
        assertFalse( host.call( "isSupported" ).getAsBool() );
        AirHost.giveBackCamera();
        assertTrue( host.call( "isSupported" ).getAsBool() );

        // These strings are compared exactly, so a change of extension or library version means
        // changing them here too.
        assertEquals( "2.0", host.call( "version" ).getAsString() );
        assertEquals( "Android", host.call( "implementation" ).getAsString() );
        assertEquals( "mlkit", host.call( "getScannerAlgorithm" ).getAsString() );
        assertEquals( "17.3.0", host.call( "getScannerVersion" ).getAsString() );
    }


    @Test
    public void hasAuthorisationFollowsTheCameraPermission()
    {
        assertFalse( host.call( "hasAuthorisation" ).getAsBool() );
        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.CAMERA );
        assertTrue( host.call( "hasAuthorisation" ).getAsBool() );
    }


    @Test
    public void requestAuthorisationAsksForTheCameraThroughTheAirActivity()
    {
        // true means the request was made through the AIR activity, not that it was granted; the
        // status test shows it still reads denied afterwards.
        assertTrue( host.call( "requestAuthorisation" ).getAsBool() );
        assertArrayEquals( new String[] { Manifest.permission.CAMERA },
                shadowOf( host.air.get() ).getLastRequestedPermission().requestedPermissions );
    }


    @Test
    public void authorisationStatusTellsGrantedFromNeverAskedFromRefused()
    {
        // Never requested, so not_determined.
        assertEquals( "not_determined", status() );

        host.call( "requestAuthorisation" );
        // Requested once, not granted, and no rationale asked for, so denied.
        assertEquals( "denied", status() );

        shadowOf( host.air.get().getPackageManager() ).setShouldShowRequestPermissionRationale( Manifest.permission.CAMERA, true );
        // With the rationale flag set, the same ungranted permission reads should_explain.
        assertEquals( "should_explain", status() );

        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.CAMERA );
        // A grant wins even though the rationale flag is still set.
        assertEquals( "authorised", status() );
    }
}
