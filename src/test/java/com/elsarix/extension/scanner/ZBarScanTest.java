/*
 * Builds the ZBar scan screen directly from the intent that AirHost.zbarScanIntent makes for
 * ActionScript-style options, then pushes preview frames holding encoded codes through
 * AirHost.showFrame. Each test checks what reaches the AIR side as events, what result the screen
 * sets, and whether and how it finishes. A screen ends after a code in single-result mode, on back
 * after a code in multi-result mode, on a STOP_SCAN broadcast, and on options or a camera facing
 * it cannot use. It stays open on a rotation and on a code whose symbology was left out.
 */
package com.elsarix.extension.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import com.elsarix.extension.scanner.zbar.ZBarScannerActivity;
import com.google.zxing.BarcodeFormat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The ZBar scan screen, started with the intent that ZBarScannerController.startScanActivity builds,
 * on a device whose Camera1 camera Robolectric's ShadowCamera plays.
 */
@RunWith(RobolectricTestRunner.class)
public class ZBarScanTest
{
    // ZBar symbol types
    private static final int QRCODE = 64;
    private static final int CODE128 = 128;

    private final AirHost host = new AirHost();

    @After
    public void close()
    {
        host.close();
    }


    private ActivityController<ZBarScannerActivity> startScreen( int symbology, String camera )
    {
        // setup runs the screen up to resumed and visible, so the camera is open and previewing
        // before any frame is shown.
        return Robolectric.buildActivity( ZBarScannerActivity.class, scanIntent( symbology, camera, true ) ).setup();
    }

    private Intent scanIntent( int symbology, String camera, boolean singleResult )
    {
        // Options in the shape ActionScript passes: the symbologies, then the screen's texts,
        // colours and singleResult, then the camera facing with the torch off.
        return host.zbarScanIntent( AirHost.object( "symbologies", new int[] { symbology } ),
                AirHost.object( "heading", "Scan a ticket", "message", "Hold the code in view", "cancelLabel", "Stop",
                        "colour", 0x203060, "textColour", 0xFFFF00, "singleResult", singleResult ),
                AirHost.object( "camera", camera, "torchMode", "off" ) );
    }

    /**
     * Android hands the caller the result that is set when the screen first finishes: this screen
     * notes a result that comes after that.
     */
    public static class ResultWatchingScreen extends ZBarScannerActivity
    {
        /**
         * Becomes true if finish is called a second time: the first call sees isFinishing false
         * and leaves it false, and a later call sees true.
         */
        boolean resultSetAfterFinishing = false;

        @Override
        public void finish()
        {
            // stopScan sets its result just before it calls finish
            resultSetAfterFinishing |= isFinishing();
            super.finish();
        }
    }

    private static Camera showQrCode( ZBarScannerActivity screen ) throws Exception
    {
        // A 240 x 240 QR code that showFrame puts into a preview frame; it returns the camera the
        // frame came from.
        return AirHost.showFrame( screen, AirHost.codePixels( BarcodeFormat.QR_CODE, "ZBAR-TICKET-7", 240, 240 ), 240, 240 );
    }


    @Test
    public void aQrCodeInAPreviewFrameIsReportedAndReturned() throws Exception
    {
        // One Camera1 camera facing back, which the rear option selects.
        AirHost.giveCamera1( Camera.CameraInfo.CAMERA_FACING_BACK );
        ActivityController<ZBarScannerActivity> scan = startScreen( QRCODE, "rear" );
        assertNotNull( host.waitForEvent( "scanner:start" ) );

        Camera camera = showQrCode( scan.get() );
        // torchMode off in the options becomes FLASH_MODE_OFF in the camera's parameters.
        assertEquals( Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode() );
        // The screen turns the preview by 90 degrees for this back camera.
        assertEquals( 90, shadowOf( camera ).getDisplayOrientation() );

        JSONObject code = new JSONObject( host.waitForEvent( "scanner:code:found" ) );
        assertEquals( "ZBAR-TICKET-7", code.getString( "data" ) );
        assertEquals( QRCODE, code.getInt( "symbologyType" ) );
        // the 240 pixel code centred in the 640x480 frame: its finder patterns' centres
        String[] bounds = code.getString( "bounds" ).split( "," );
        // The code's left edge sits at (640 - 240) / 2 = 200, so a finder pattern's centre lies to
        // the right of 200; the third value is only checked to be over 100.
        assertTrue( Integer.parseInt( bounds[0] ) > 200 && Integer.parseInt( bounds[2] ) > 100 );
        // Camera frames report orientation:up, where still bitmaps report orientation:unknown.
        assertEquals( "orientation:up", code.getString( "orientation" ) );

        // In single-result mode the first code found finishes the screen with RESULT_OK, and the
        // result intent carries the code's text and type.
        assertTrue( scan.get().isFinishing() );
        assertEquals( Activity.RESULT_OK, shadowOf( scan.get() ).getResultCode() );
        Intent result = shadowOf( scan.get() ).getResultIntent();
        assertEquals( "ZBAR-TICKET-7", result.getStringExtra( ZBarScannerActivity.SCAN_RESULT ) );
        assertEquals( QRCODE, result.getIntExtra( ZBarScannerActivity.SCAN_RESULT_TYPE, 0 ) );
    }


    @Test
    public void aCodeOfASymbologyLeftOutOfTheOptionsIsNotFound() throws Exception
    {
        AirHost.giveCamera1( Camera.CameraInfo.CAMERA_FACING_BACK );
        ActivityController<ZBarScannerActivity> scan = startScreen( CODE128, "rear" );

        Camera camera = showQrCode( scan.get() );
        // Runs the work the frame posted to the main looper before checking that no code was
        // found.
        shadowOf( Looper.getMainLooper() ).idle();
        assertFalse( host.events.stream().anyMatch( event -> event.startsWith( "scanner:code:found" ) ) );
        assertFalse( scan.get().isFinishing() );
        // the preview runs on, focusing
        assertTrue( shadowOf( camera ).isPreviewing() );
        assertTrue( shadowOf( camera ).hasRequestedAutoFocus() );
    }


    @Test
    public void theCancelLabelIsReadableAndDispatchesCancelled() throws Exception
    {
        AirHost.giveCamera1( Camera.CameraInfo.CAMERA_FACING_BACK );
        ActivityController<ZBarScannerActivity> scan = startScreen( QRCODE, "rear" );
        // The label is found by its type and its text, Stop, which comes from the cancelLabel
        // option.
        TextView cancel = AirHost.findView( scan.get().getWindow().getDecorView(), TextView.class, "Stop" );
        // ActionScript's 0xRRGGBB colours, drawn opaque
        assertEquals( 0xFFFFFF00, cancel.getCurrentTextColor() );
        assertEquals( 0xFF203060, ((ColorDrawable) cancel.getBackground()).getColor() );

        // Clicking the label dispatches scanner:cancelled to the AIR side.
        cancel.performClick();
        assertNotNull( host.waitForEvent( "scanner:cancelled" ) );
    }


    @Test
    public void aStopScanBroadcastEndsTheScreenCancelled() throws Exception
    {
        AirHost.giveCamera1( Camera.CameraInfo.CAMERA_FACING_BACK );
        ActivityController<ZBarScannerActivity> scan = startScreen( QRCODE, "rear" );

        // setPackage keeps the broadcast inside this app, where the screen listens for STOP_SCAN.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent( ZBarScannerActivity.STOP_SCAN ).setPackage( RuntimeEnvironment.getApplication().getPackageName() ) );
        // A stop dispatches scanner:stopped rather than scanner:cancelled, and the screen ends
        // with RESULT_CANCELED.
        assertNotNull( host.waitForEvent( "scanner:stopped" ) );
        assertTrue( scan.get().isFinishing() );
        assertEquals( Activity.RESULT_CANCELED, shadowOf( scan.get() ).getResultCode() );
        assertEquals( "Camera unavailable", shadowOf( scan.get() ).getResultIntent().getStringExtra( ZBarScannerActivity.ERROR_INFO ) );
    }


    @Test
    public void backAfterACodeInMultiResultModeReturnsTheCode() throws Exception
    {
        AirHost.giveCamera1( Camera.CameraInfo.CAMERA_FACING_BACK );
        // singleResult false, so a found code is reported but leaves the screen open.
        ActivityController<ResultWatchingScreen> scan = Robolectric.buildActivity( ResultWatchingScreen.class, scanIntent( QRCODE, "rear", false ) ).setup();
        showQrCode( scan.get() );
        assertNotNull( host.waitForEvent( "scanner:code:found" ) );
        assertFalse( scan.get().isFinishing() );

        // Back finishes with the last code as RESULT_OK; resultSetAfterFinishing stays false, so
        // that result was set before the first finish and is the one Android delivers.
        scan.get().onBackPressed();
        assertTrue( scan.get().isFinishing() );
        assertFalse( scan.get().resultSetAfterFinishing );
        assertEquals( Activity.RESULT_OK, shadowOf( scan.get() ).getResultCode() );
        assertEquals( "ZBAR-TICKET-7", shadowOf( scan.get() ).getResultIntent().getStringExtra( ZBarScannerActivity.SCAN_RESULT ) );
    }


    @Test
    public void aRotationIsHandedOnToAndroidAndKeepsTheScreen() throws Exception
    {
        AirHost.giveCamera1( Camera.CameraInfo.CAMERA_FACING_BACK );
        ActivityController<ZBarScannerActivity> scan = startScreen( QRCODE, "rear" );
        ZBarScannerActivity screen = scan.get();
        Configuration rotated = new Configuration( screen.getResources().getConfiguration() );
        // Any orientation other than landscape, undefined included, is flipped to landscape.
        rotated.orientation = rotated.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;

        // Android ends the app (SuperNotCalledException) unless the screen calls through to Activity
        ReflectionHelpers.setField( screen, "mCalled", false );
        scan.configurationChange( rotated );
        // mCalled coming back true shows that onConfigurationChanged called through to Activity;
        // clearing it first keeps an earlier call from passing this check.
        assertTrue( (Boolean) ReflectionHelpers.getField( screen, "mCalled" ) );
        // The same instance shows that the screen handles the change itself rather than being
        // recreated.
        assertSame( screen, scan.get() );
        assertFalse( screen.isFinishing() );
    }


    @Test
    public void optionsThatFailTheScreensSetUpEndItCancelled() throws Exception
    {
        AirHost.giveCamera1( Camera.CameraInfo.CAMERA_FACING_BACK );
        // ActionScript's options without symbologies
        Intent intent = host.zbarScanIntent( AirHost.object(), AirHost.object(), AirHost.object( "camera", "rear" ) );
        // Only create runs, because the set-up failure happens in onCreate.
        ActivityController<ZBarScannerActivity> scan = Robolectric.buildActivity( ZBarScannerActivity.class, intent ).create();

        // Android runs no further lifecycle step of a screen that finished in onCreate
        assertTrue( scan.get().isFinishing() );
        // RESULT_CANCELED, the same code as a cancel or a stop.
        assertEquals( Activity.RESULT_CANCELED, shadowOf( scan.get() ).getResultCode() );
    }


    @Test
    public void withNoCameraOfTheRequestedFacingTheScreenEndsCancelled() throws Exception
    {
        AirHost.giveCamera1( Camera.CameraInfo.CAMERA_FACING_BACK );
        // Only a back camera exists, so asking for the front camera makes the screen end
        // cancelled.
        ActivityController<ZBarScannerActivity> scan = startScreen( QRCODE, "front" );

        assertTrue( scan.get().isFinishing() );
        assertEquals( Activity.RESULT_CANCELED, shadowOf( scan.get() ).getResultCode() );
    }
}
