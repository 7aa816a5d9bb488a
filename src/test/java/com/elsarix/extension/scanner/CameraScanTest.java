/*
 * Drives the camera scan functions by name through AirHost and plays Android's part by hand: it
 * builds the scan activity from the intent the AIR activity started, hands results back, and idles
 * the camera so that its asynchronous set-up completes. Two modes are checked: a separate scan
 * activity showing the caller's texts and colours, and a viewport scan that lays a PreviewView
 * over the AIR content at a given rectangle. The tests need an order of steps: giveBackCamera
 * before any start, and idleCamera before expecting scanner:start or a finished activity.
 * isScanning goes true on a start, and false after a delivered cancel result, a stopScan, or a
 * stop before the camera was ready.
 */
package com.elsarix.extension.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import com.adobe.fre.FREObject;
import com.elsarix.extension.scanner.mlkit.ScannerActivityCameraX;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * startScanActivity, startScanInViewport, setScanViewport, stopScan and isScanning, through the
 * context's functions, on a device whose back camera Robolectric's shadows play.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScanTest
{
    private final AirHost host = new AirHost();

    @After
    public void close()
    {
        host.close();
    }

    /**
     * Runs once after the last test, because AirHost's camera helpers are static and not tied to
     * any one host.
     */
    @AfterClass
    public static void shutDownCamera() throws Exception
    {
        AirHost.shutDownCamera();
    }


    /**
     * Shortcut for the functions that answer true or false.
     */
    private boolean call( String function, FREObject... args )
    {
        return host.call( function, args ).getAsBool();
    }

    private boolean startScanActivity()
    {
        // Rear camera and QR codes only, with texts and 0xRRGGBB colours that the first test reads
        // back from the scan activity's views.
        return call( "startScanActivity",
                AirHost.object( "symbologies", new int[] { 64 } ),
                AirHost.object( "heading", "Scan a ticket", "message", "Hold the code in view",
                        "cancelLabel", "Stop", "colour", 0x203060, "textColour", 0xFFFF00 ),
                AirHost.object( "camera", "rear" ) );
    }

    /**
     * Android's part: starts the activity that the AIR activity asked for.
     */
    private ActivityController<ScannerActivityCameraX> startedScanActivity()
    {
        // peek leaves the started intent queued, so a test can later take it with
        // getNextStartedActivityForResult and hand a result back to the AIR activity.
        IntentForResult started = shadowOf( host.air.get() ).peekNextStartedActivityForResult();
        // setup runs create, start, post-create, resume and visible, so the activity is on screen
        // as it would be after a real launch.
        return Robolectric.buildActivity( ScannerActivityCameraX.class, started.intent ).setup();
    }

    private ViewGroup airContent()
    {
        // android.R.id.content is the frame holding the AIR activity's content view, and a
        // viewport scan adds its preview there.
        return host.air.get().findViewById( android.R.id.content );
    }

    private PreviewView viewportView()
    {
        // Returns the first PreviewView child, or null if the viewport scan never added one or has
        // removed it.
        ViewGroup content = airContent();
        for (int i = 0; i < content.getChildCount(); i++)
        {
            if (content.getChildAt( i ) instanceof PreviewView)
            {
                return (PreviewView) content.getChildAt( i );
            }
        }
        return null;
    }


    @Test
    public void activityScanShowsTheTextsAndEndsWhenCancelled() throws Exception
    {
        AirHost.giveBackCamera();
        assertTrue( startScanActivity() );
        assertTrue( call( "isScanning" ) );

        ActivityController<ScannerActivityCameraX> scan = startedScanActivity();
        // Lets the pending camera set-up finish, after which scanner:start is expected.
        host.idleCamera();
        assertNotNull( host.waitForEvent( "scanner:start" ) );
        TextView heading = scan.get().findViewById( R.id.headingText );
        TextView message = scan.get().findViewById( R.id.messageText );
        TextView cancel = scan.get().findViewById( R.id.cancelText );
        assertEquals( "Scan a ticket", heading.getText().toString() );
        assertEquals( "Hold the code in view", message.getText().toString() );
        assertEquals( "Stop", cancel.getText().toString() );
        // ActionScript's 0xRRGGBB colours, drawn opaque
        assertEquals( 0xFFFFFF00, cancel.getCurrentTextColor() );
        // The cast assumes the activity sets the background as a plain ColorDrawable.
        assertEquals( 0xFF203060, ((ColorDrawable) cancel.getBackground()).getColor() );

        // Tapping the label dispatches scanner:cancelled and finishes the activity with
        // RESULT_CANCELED.
        cancel.performClick();
        assertNotNull( host.waitForEvent( "scanner:cancelled" ) );
        assertTrue( scan.get().isFinishing() );
        assertEquals( Activity.RESULT_CANCELED, shadowOf( scan.get() ).getResultCode() );

        // Android hands the result back to the AIR activity
        IntentForResult started = shadowOf( host.air.get() ).getNextStartedActivityForResult();
        // receiveResult calls the AIR activity's onActivityResult, which the AIR wrapper hands to
        // its result listeners, and only after that is isScanning checked to be false.
        shadowOf( host.air.get() ).receiveResult( started.intent, Activity.RESULT_CANCELED, new Intent() );
        assertFalse( call( "isScanning" ) );
        // Destroying the activity unregisters its STOP_SCAN receiver, as a later test checks, so
        // none outlives this test.
        scan.destroy();
    }


    @Test
    public void viewportScanPlacesThePreviewOverTheAirContentMovesAndRemovesIt() throws Exception
    {
        AirHost.giveBackCamera();
        // The rectangle 10, 20, 300, 400 becomes the preview's left margin, top margin, width and
        // height, as assertLaidOutAt checks.
        assertTrue( call( "startScanInViewport", AirHost.object(), AirHost.rectangle( 10, 20, 300, 400 ), AirHost.object() ) );
        host.idleCamera();
        assertNotNull( host.waitForEvent( "scanner:start" ) );
        assertTrue( call( "isScanning" ) );

        PreviewView view = viewportView();
        // Last child, so the preview is drawn over the AIR stage view that comes before it.
        assertEquals( airContent().getChildCount() - 1, airContent().indexOfChild( view ) );
        assertLaidOutAt( view, 10, 20, 300, 400 );

        // Moving the viewport changes the layout params of the same view rather than adding a new
        // one.
        assertTrue( call( "setScanViewport", AirHost.rectangle( 50, 60, 200, 100 ) ) );
        assertLaidOutAt( view, 50, 60, 200, 100 );

        // stopScan answers true because a scan was running, and it detaches the preview at once.
        assertTrue( call( "stopScan" ) );
        assertNull( view.getParent() );
        assertFalse( call( "isScanning" ) );
    }

    @Test
    public void aViewportScansCameraClosesInTheBackgroundAndOpensOnReturn() throws Exception
    {
        // CameraX opens this test's camera only after a fresh start
        AirHost.shutDownCamera();
        AirHost.giveBackCamera();
        call( "startScanInViewport", AirHost.object(), AirHost.rectangle( 0, 0, 100, 100 ), AirHost.object() );
        host.idleCamera();
        assertNotNull( host.waitForEvent( "scanner:start" ) );
        // waitForCamera returns the state it reached, so a timeout shows up as a failed
        // assertEquals rather than a hang.
        assertEquals( CameraState.Type.OPEN, waitForCamera( CameraState.Type.OPEN ) );

        // The AIR activity's pause and stop reach the extension through the wrapper's state
        // listeners, and the viewport scan's camera then closes.
        host.air.pause().stop();
        assertEquals( CameraState.Type.CLOSED, waitForCamera( CameraState.Type.CLOSED ) );
        // Bringing the AIR activity back to the foreground reopens the camera, and the scan counts
        // as running the whole time.
        host.air.restart().start().resume();
        assertEquals( CameraState.Type.OPEN, waitForCamera( CameraState.Type.OPEN ) );
        assertTrue( call( "isScanning" ) );
    }

    /**
     * The back camera's state once it is that type, or after five seconds
     */
    private CameraState.Type waitForCamera( CameraState.Type type ) throws Exception
    {
        // The first available camera is taken to be the back camera from giveBackCamera.
        CameraInfo camera = ProcessCameraProvider.getInstance( host.air.get() ).get().getAvailableCameraInfos().get( 0 );
        // At most 500 rounds of 10 ms sleep, which gives the five seconds: 500 x 10 ms = 5000 ms,
        // plus the time spent idling.
        for (int i = 0; i < 500 && camera.getCameraState().getValue().getType() != type; i++)
        {
            // Camera state updates posted to the main looper only run when the test idles it.
            shadowOf( Looper.getMainLooper() ).idle();
            Thread.sleep( 10 );
        }
        return camera.getCameraState().getValue().getType();
    }


    @Test
    public void aViewportScanStoppedBeforeItsCameraIsReadyNeverStarts() throws Exception
    {
        AirHost.giveBackCamera();
        assertTrue( call( "startScanInViewport", AirHost.object(), AirHost.rectangle( 0, 0, 100, 100 ), AirHost.object() ) );
        // The stop comes before idleCamera, so it lands while the camera set-up is still pending,
        // and that later set-up must then add no preview and dispatch no start.
        call( "stopScan" );
        host.idleCamera();

        assertNull( viewportView() );
        assertFalse( call( "isScanning" ) );
        // Searches every event recorded so far, not just the next one, for any scanner:start.
        assertFalse( host.events.stream().anyMatch( event -> event.startsWith( "scanner:start" ) ) );
    }


    private static void assertLaidOutAt( PreviewView view, int left, int top, int width, int height )
    {
        // The cast holds when the preview's parent is a FrameLayout, as the android.R.id.content
        // frame is.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals( left, params.leftMargin );
        assertEquals( top, params.topMargin );
        assertEquals( width, params.width );
        assertEquals( height, params.height );
    }


    @Test
    public void startsAreRefusedWithoutCameraSupportAndWhileAScanRuns() throws Exception
    {
        // Without giveBackCamera there is no camera, so both kinds of start return false and
        // nothing is running.
        assertFalse( startScanActivity() );
        assertFalse( call( "startScanInViewport", AirHost.object(), AirHost.rectangle( 0, 0, 10, 10 ), AirHost.object() ) );
        assertFalse( call( "isScanning" ) );

        AirHost.giveBackCamera();
        assertTrue( startScanActivity() );
        // Once one scan runs, a second start of either kind is refused.
        assertFalse( startScanActivity() );
        assertFalse( call( "startScanInViewport", AirHost.object(), AirHost.rectangle( 0, 0, 10, 10 ), AirHost.object() ) );
    }


    @Test
    public void stopScanClosesTheRunningScanActivity() throws Exception
    {
        AirHost.giveBackCamera();
        startScanActivity();
        ActivityController<ScannerActivityCameraX> scan = startedScanActivity();

        // isScanning turns false at once, but the activity is only seen finishing after
        // host.idleCamera has run the pending work.
        assertTrue( call( "stopScan" ) );
        assertFalse( call( "isScanning" ) );
        host.idleCamera();
        assertTrue( scan.get().isFinishing() );
        scan.destroy();
    }


    @Test
    public void theScanActivityListensForStopScanOnceWhileResumedAndNotAfter() throws Exception
    {
        AirHost.giveBackCamera();
        startScanActivity();
        ActivityController<ScannerActivityCameraX> scan = startedScanActivity();
        // After a pause and a resume, exactly one STOP_SCAN receiver is registered, so registering
        // again on resume must not add a second.
        scan.pause().resume();
        assertEquals( 1, stopScanReceivers() );

        // Once the activity is destroyed, none is left.
        scan.pause().stop().destroy();
        assertEquals( 0, stopScanReceivers() );
    }

    private static long stopScanReceivers()
    {
        // Counts the application's registered receivers whose filter has the STOP_SCAN action.
        return shadowOf( RuntimeEnvironment.getApplication() ).getRegisteredReceivers().stream()
                .filter( receiver -> receiver.getIntentFilter().hasAction( ScannerActivityCameraX.STOP_SCAN ) ).count();
    }


    @Test
    public void setScanViewportAndStopScanReturnFalseWhenNotScanning()
    {
        AirHost.giveBackCamera();
        // Even with a camera present, neither call has a scan to act on, so both answer false.
        assertFalse( call( "setScanViewport", AirHost.rectangle( 0, 0, 10, 10 ) ) );
        assertFalse( call( "stopScan" ) );
    }


    @Test
    public void disposingTheContextStopsAViewportScan() throws Exception
    {
        AirHost.giveBackCamera();
        call( "startScanInViewport", AirHost.object(), AirHost.rectangle( 0, 0, 100, 100 ), AirHost.object() );
        host.idleCamera();
        PreviewView view = viewportView();
        assertNotNull( view );

        // Disposing the context while a viewport scan runs takes the preview off the AIR content.
        host.context.dispose();
        assertNull( view.getParent() );
    }
}
