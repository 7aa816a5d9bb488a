package com.elsarix.extension.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.adobe.air.AIRAppActivity;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.elsarix.extension.scanner.view.ScannerCameraPreview;
import com.elsarix.extension.scanner.zbar.ZBarScannerActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The AIR host's part, for the tests and the example: the AIR app's activity, the extension created
 * through its initializer, its context, functions called by name with arguments shaped as
 * ActionScript passes them, and the status events the context dispatches.
 */
public class AirHost
{
    public final ActivityController<AIRAppActivity> air;
    public final FREContext                         context;
    public final List<String>                       events = new ArrayList<String>();


    public AirHost()
    {
        air = Robolectric.buildActivity( AIRAppActivity.class ).setup();
        ScannerExtension extension = new ScannerExtension();
        extension.initialize();
        context = extension.createContext( "" );
        context.setStatusEventHandler( ( code, level ) -> events.add( code + " " + level ) );
    }


    public FREObject call( String function, FREObject... args )
    {
        return context.getFunctions().get( function ).call( context, args );
    }


    /**
     * A plain ActionScript object: names and values in turn; int[] values become Arrays.
     */
    public static FREObject object( Object... namesAndValues )
    {
        FREObject object = FREObject.newObject( "Object", null );
        for (int i = 0; i < namesAndValues.length; i += 2)
        {
            object.setProperty( (String) namesAndValues[i], value( namesAndValues[i + 1] ) );
        }
        return object;
    }


    private static FREObject value( Object value )
    {
        if (value instanceof int[])
        {
            int[] values = (int[]) value;
            FREArray array = FREArray.newArray( values.length );
            for (int i = 0; i < values.length; i++)
            {
                array.setObjectAt( i, FREObject.newObject( values[i] ) );
            }
            return array;
        }
        if (value instanceof Integer) return FREObject.newObject( (Integer) value );
        if (value instanceof Double) return FREObject.newObject( (Double) value );
        if (value instanceof Boolean) return FREObject.newObject( (Boolean) value );
        return FREObject.newObject( (String) value );
    }


    /**
     * A flash.geom.Rectangle
     */
    public static FREObject rectangle( int x, int y, int width, int height )
    {
        FREObject rectangle = FREObject.newObject( "flash.geom.Rectangle", null );
        rectangle.setProperty( "x", FREObject.newObject( (double) x ) );
        rectangle.setProperty( "y", FREObject.newObject( (double) y ) );
        rectangle.setProperty( "width", FREObject.newObject( (double) width ) );
        rectangle.setProperty( "height", FREObject.newObject( (double) height ) );
        return rectangle;
    }


    /**
     * A BitmapData holding the ARGB pixels, one line after another.
     */
    public static FREBitmapData bitmapData( int[] pixels, int width, int height )
    {
        FREBitmapData bitmapData = FREBitmapData.newBitmapData( width, height, false, new Byte[] { -1, -1, -1, -1 } );
        bitmapData.acquire();
        bitmapData.getBits().asIntBuffer().put( pixels );
        bitmapData.release();
        return bitmapData;
    }


    /**
     * ZXing's drawing of a code: ARGB pixels, one line after another.
     */
    public static int[] codePixels( BarcodeFormat format, String contents, int width, int height ) throws Exception
    {
        BitMatrix matrix = new MultiFormatWriter().encode( contents, format, width, height );
        int[] pixels = new int[ width * height ];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                pixels[ y * width + x ] = matrix.get( x, y ) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return pixels;
    }


    /**
     * The intent that ZBarScannerController.startScanActivity builds, from the options that the
     * startScanActivity function reads from ActionScript's objects.
     */
    public Intent zbarScanIntent( FREObject scannerObject, FREObject activityObject, FREObject cameraObject )
    {
        ScannerOptions scannerOptions = ScannerOptions.fromFREObject( scannerObject );
        ActivityOptions activityOptions = ActivityOptions.fromFREObject( activityObject );
        CameraOptions camera = CameraOptions.fromFREObject( cameraObject );
        Intent intent = new Intent( air.get(), ZBarScannerActivity.class );
        intent.putExtra( "singleResult", activityOptions.singleResult );
        intent.putExtra( "heading", activityOptions.heading );
        intent.putExtra( "message", activityOptions.message );
        intent.putExtra( "cancelLabel", activityOptions.cancelLabel );
        intent.putExtra( "textColour", activityOptions.textColour );
        intent.putExtra( "backgroundColour", activityOptions.colour );
        intent.putExtra( "x_density", scannerOptions.x_density );
        intent.putExtra( "y_density", scannerOptions.y_density );
        intent.putExtra( "symbologies", scannerOptions.symbologies );
        intent.putExtra( "scanCropRect", new Rect() );
        intent.putExtra( "camera", camera.camera );
        intent.putExtra( "torchMode", camera.torchMode );
        return intent;
    }


    /**
     * The device: a Camera1 camera of that facing, through Robolectric's ShadowCamera.
     */
    public static void giveCamera1( int facing )
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo( 0, info );
    }


    /**
     * The system's and the camera's part for the ZBar screen: the surface of its preview is created,
     * then the camera that the screen opened hands its preview callback one NV21 frame of the
     * camera's preview size, which shows the ARGB pixels centred on white. The camera, or null.
     */
    public static Camera showFrame( ZBarScannerActivity screen, int[] pixels, int width, int height )
    {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf( findView( screen.getWindow().getDecorView(), ScannerCameraPreview.class, null ) ).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
        {
            callback.surfaceCreated( holder );
        }
        holder.emitSurfaceChanged( ImageFormat.NV21, 640, 480 );

        Camera camera = ReflectionHelpers.getField( screen, "_camera" );
        if (camera == null)
        {
            return null;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[ size.width * size.height * 3 / 2 ];
        Arrays.fill( frame, (byte) 255 );
        Arrays.fill( frame, size.width * size.height, frame.length, (byte) 128 );
        // a larger image is shrunk to fit, taking every step-th pixel
        int step = Math.max( 1, Math.max( (width + size.width - 1) / size.width, (height + size.height - 1) / size.height ) );
        int left = (size.width - width / step) / 2, top = (size.height - height / step) / 2;
        for (int y = 0; y < height / step; y++)
        {
            for (int x = 0; x < width / step; x++)
            {
                int p = pixels[ y * step * width + x * step ];
                int luminance = (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000;
                frame[ (top + y) * size.width + left + x ] = (byte) luminance;
            }
        }
        shadowOf( camera ).invokePreviewCallback( frame );
        return camera;
    }


    /**
     * The first view of that type in the tree, showing that text when text is not null
     */
    public static <T extends View> T findView( View view, Class<T> type, String text )
    {
        if (type.isInstance( view ) && (text == null || text.equals( ((TextView) view).getText().toString() )))
        {
            return type.cast( view );
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            T found = findView( ((ViewGroup) view).getChildAt( i ), type, text );
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }


    /**
     * The device: a camera feature and, through Robolectric's camera shadows, a back camera.
     */
    public static void giveBackCamera()
    {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf( app.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_CAMERA_ANY, true );
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf( characteristics );
        shadow.set( CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK );
        shadow.set( CameraCharacteristics.SENSOR_ORIENTATION, 90 );
        shadow.set( CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED );
        shadow.set( CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] { CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE } );
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[] { new Size( 1280, 720 ), new Size( 640, 480 ), new Size( 320, 240 ) })
        {
            map.addOutputSize( ImageFormat.YUV_420_888, size )  // ImageAnalysis
               .addOutputSize( 0x21, size )                     // HAL_PIXEL_FORMAT_BLOB, the JPEG stream
               .addOutputSize( size );                          // IMPLEMENTATION_DEFINED, the preview
        }
        shadow.set( CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build() );
        shadowOf( (CameraManager) app.getSystemService( Context.CAMERA_SERVICE ) ).addCamera( "0", characteristics );
    }


    /**
     * Runs the main thread's pending work until a status event of that code has come, as work on
     * other threads (ML Kit, CameraX) posts more; null after ten seconds.
     */
    public String waitForEvent( String code ) throws InterruptedException
    {
        for (int i = 0; i < 1000; i++)
        {
            shadowOf( Looper.getMainLooper() ).idle();
            for (String event : events)
            {
                if (event.startsWith( code + " " ))
                {
                    return event.substring( code.length() + 1 );
                }
            }
            Thread.sleep( 10 );
        }
        return null;
    }


    /**
     * Waits for CameraX's own threads to start the camera provider, then runs the main thread's
     * pending work (its listeners, status events).
     */
    public void idleCamera() throws Exception
    {
        ProcessCameraProvider.getInstance( air.get() ).get( 20, TimeUnit.SECONDS );
        shadowOf( Looper.getMainLooper() ).idle();
    }


    /**
     * CameraX's provider is one for the whole process: shut it down after a test that used it.
     */
    public static void shutDownCamera() throws Exception
    {
        ProcessCameraProvider.getInstance( RuntimeEnvironment.getApplication() ).get().shutdownAsync().get( 10, TimeUnit.SECONDS );
    }


    public void close()
    {
        context.dispose();
        air.pause().stop().destroy();
    }
}
