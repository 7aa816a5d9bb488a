package com.elsarix.extension.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;
import android.util.Size;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.adobe.air.AIRAppActivity;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.ArrayList;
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
