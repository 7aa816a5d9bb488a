/*
 * Drives the whole extension once, in order, from a single JUnit test: each section calls
 * extension functions by name with ActionScript-style arguments and prints the answer, then
 * waitAndPrintEvents waits for one status event code and prints every event queued since the last
 * print. The host, its events list and printedEvents carry over from section to section, so event
 * printing resumes where the previous section stopped. Order matters: the camera is granted before
 * any scan starts, and the activity scan is ended and its result delivered before the viewport
 * scan starts. The viewport scan is stopped before the bitmap scans, which the ML Kit controller
 * refuses while a camera scan runs.
 */
package com.elsarix.extension.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;

import com.adobe.fre.FREObject;
import com.elsarix.extension.scanner.mlkit.ScannerActivityCameraX;
import com.elsarix.extension.scanner.zbar.ZBarScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * The AIR host's part, under Robolectric: starts the AIR app's activity, gives the device a back
 * camera, creates the extension and its context, calls the functions by name as ActionScript
 * would, and prints each answer and each status event. Then it starts the ZBar scan screen with the
 * intent that ZBarScannerController builds and hands it one camera frame. The image to scan is the
 * system property "image" (example/qr-code.png when unset).
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerExample
{
    /**
     * Created at the start of run; every helper goes through it.
     */
    private AirHost host;
    /**
     * Index of the first event in host.events not yet printed. It only grows, so each event is
     * printed once over the whole run.
     */
    private int     printedEvents = 0;


    /**
     * Reads the answer as a Boolean, prints it as "> name() = answer" and returns it.
     */
    private boolean bool( String function, FREObject... args )
    {
        boolean answer = host.call( function, args ).getAsBool();
        System.out.println( "> " + function + "() = " + answer );
        return answer;
    }


    /**
     * Like bool, but reads the answer as a String.
     */
    private String string( String function, FREObject... args )
    {
        String answer = host.call( function, args ).getAsString();
        System.out.println( "> " + function + "() = " + answer );
        return answer;
    }


    /**
     * With a code, it first waits for that event; with null it only prints what has already
     * arrived. The loop then prints from printedEvents to the current end of the list, so events
     * that came before the awaited one are printed too, in arrival order.
     */
    private void waitAndPrintEvents( String code ) throws Exception
    {
        if (code != null)
        {
            host.waitForEvent( code );
        }
        for (; printedEvents < host.events.size(); printedEvents++)
        {
            System.out.println( "  event " + host.events.get( printedEvents ) );
        }
    }


    @Test
    public void run() throws Exception
    {
        // Done before the host and extension exist, so the first isSupported call already answers
        // for a device with a camera.
        AirHost.giveBackCamera();
        host = new AirHost();

        System.out.println( "-- extension info" );
        bool( "isSupported" );
        for (String function : Arrays.asList( "version", "implementation", "getScannerAlgorithm", "getScannerVersion" ))
        {
            string( function );
        }

        System.out.println( "-- camera authorisation" );
        string( "authorisationStatus" );
        bool( "hasAuthorisation" );
        // requestAuthorisation only records the request and asks Android, and answers true at
        // once. The grant two lines below plays the user's choice.
        bool( "requestAuthorisation" );
        System.out.println( "  (the user allows the camera)" );
        // After this grant, authorisationStatus reads "authorised", because granted permissions
        // are checked before anything else.
        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.CAMERA );
        string( "authorisationStatus" );

        System.out.println( "-- scan activity" );
        // The three objects are the scanner, activity and camera options, read in that order by
        // StartScanActivityFunction.
        bool( "startScanActivity",
                AirHost.object( "symbologies", new int[] { 64, 128 } ),
                AirHost.object( "heading", "Scan your ticket", "message", "Hold the code inside the frame", "cancelLabel", "Cancel" ),
                AirHost.object( "camera", "rear" ) );
        bool( "isScanning" );
        // The extension launched the scan screen for result from the AIR activity. Building the
        // activity from that same intent lets it read the options applied above.
        IntentForResult started = shadowOf( host.air.get() ).getNextStartedActivityForResult();
        ActivityController<ScannerActivityCameraX> scan = Robolectric.buildActivity( ScannerActivityCameraX.class, started.intent ).setup();
        host.idleCamera();
        waitAndPrintEvents( "scanner:start" );
        TextView heading = scan.get().findViewById( R.id.headingText );
        System.out.println( "  screen shows \"" + heading.getText() + "\"; the user taps Cancel" );
        scan.get().findViewById( R.id.cancelText ).performClick();
        waitAndPrintEvents( "scanner:cancelled" );
        // Hands the screen's result code back to the AIR activity, as Android would when the
        // screen finishes, so the extension sees the activity return before isScanning is asked
        // again.
        shadowOf( host.air.get() ).receiveResult( started.intent, shadowOf( scan.get() ).getResultCode(), new Intent() );
        scan.destroy();
        bool( "isScanning" );

        System.out.println( "-- viewport scan" );
        // Empty scanner and camera options leave every option at its default. The rectangle x 0, y
        // 100, width 320, height 240 becomes Rect(0, 100, 320, 340) in getFREObjectAsRect.
        bool( "startScanInViewport", AirHost.object(), AirHost.rectangle( 0, 100, 320, 240 ), AirHost.object() );
        host.idleCamera();
        waitAndPrintEvents( "scanner:start" );
        bool( "isScanning" );
        // Moves the running viewport down 100 pixels. setScanViewport answers false when no scan
        // runs.
        bool( "setScanViewport", AirHost.rectangle( 0, 200, 320, 240 ) );
        // Stopping disposes the viewport view, so the next isScanning prints false.
        bool( "stopScan" );
        bool( "isScanning" );

        System.out.println( "-- bitmap scan" );
        File file = new File( System.getProperty( "image", "example/qr-code.png" ) );
        BufferedImage image = ImageIO.read( file );
        // Reads the whole image into ARGB ints, one per pixel, with the row stride equal to the
        // width.
        int[] pixels = image.getRGB( 0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth() );
        System.out.println( "  image " + file + " (" + image.getWidth() + "x" + image.getHeight() + ")" );
        // Called without a printing helper because the function always returns null, which
        // getAsString could not read. With an empty options object no symbology is set, so every
        // format is read.
        host.call( "setScanBitmapOptions", AirHost.object() );
        System.out.println( "> setScanBitmapOptions({}): every symbology" );
        // scanBitmap blocks and answers a JSON array holding at most the first code with data.
        // scanBitmapAsync answers a request id at once, and the complete event awaited next
        // carries that id with every code found.
        string( "scanBitmap", AirHost.bitmapData( pixels, image.getWidth(), image.getHeight() ) );
        string( "scanBitmapAsync", AirHost.bitmapData( pixels, image.getWidth(), image.getHeight() ) );
        waitAndPrintEvents( "scanner:scanBitmapComplete" );

        System.out.println( "-- ZBar scan screen, started as ZBarScannerController.startScanActivity starts it" );
        // The camera for this screen is described with android.hardware.Camera's facing constant,
        // unlike the camera given at the start.
        AirHost.giveCamera1( Camera.CameraInfo.CAMERA_FACING_BACK );
        // An empty symbologies array and singleResult set to true. The intent is built the way
        // ZBarScannerController builds it, so the screen reads the same extras as in the app.
        Intent intent = host.zbarScanIntent( AirHost.object( "symbologies", new int[] {} ),
                AirHost.object( "heading", "Scan your ticket", "singleResult", true ), AirHost.object( "camera", "rear" ) );
        ActivityController<ZBarScannerActivity> zbar = Robolectric.buildActivity( ZBarScannerActivity.class, intent ).setup();
        waitAndPrintEvents( "scanner:start" );
        System.out.println( "  the camera sees " + file );
        // Only this one frame is shown. The run then waits for the stopped event and reads the
        // result the screen set.
        AirHost.showFrame( zbar.get(), pixels, image.getWidth(), image.getHeight() );
        waitAndPrintEvents( "scanner:stopped" );
        Intent result = shadowOf( zbar.get() ).getResultIntent();
        // Prints the result code and the result intent's extras.
        System.out.println( "  result " + (shadowOf( zbar.get() ).getResultCode() == Activity.RESULT_OK ? "RESULT_OK " : "RESULT_CANCELED ")
                + result.getExtras() );
        // Takes the screen through pause, stop and destroy in lifecycle order.
        zbar.pause().stop().destroy();

        // Closes the host first, then removes the camera given for the run.
        host.close();
        AirHost.shutDownCamera();
    }
}
