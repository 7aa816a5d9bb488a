package com.elsarix.extension.scanner.view;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.elsarix.extension.scanner.CameraOptions;
import com.elsarix.extension.scanner.utils.Errors;
import com.elsarix.extension.scanner.utils.Logger;

import java.util.List;

/**
 * Camera1 preview of the ZBar scan screen. Once its surface exists and a camera is set, it shows the
 * camera's preview turned to the display, hands the frames to the preview callback, applies the
 * torch mode where the camera supports it and starts autofocus through the autofocus callback.
 */
public class ScannerCameraPreview
	extends SurfaceView
	implements SurfaceHolder.Callback
{

	public static final String TAG = ScannerCameraPreview.class.getSimpleName();


	private Camera						_camera;
	private Camera.CameraInfo			_cameraInfo;
	private Camera.PreviewCallback		_previewCallback;
	private Camera.AutoFocusCallback	_autoFocusCallback;
	private String						_torchMode;
	private boolean						_surfaceReady = false;



	public ScannerCameraPreview( Context context, Camera.PreviewCallback previewCallback, Camera.AutoFocusCallback autoFocusCallback, String torchMode )
	{
		super( context );
		_previewCallback = previewCallback;
		_autoFocusCallback = autoFocusCallback;
		_torchMode = torchMode;
		getHolder().addCallback( this );
	}



	/**
	 * The opened camera and its info; null detaches the camera before it is released.
	 */
	public void setCamera( Camera camera, Camera.CameraInfo cameraInfo )
	{
		_camera = camera;
		_cameraInfo = cameraInfo;
		if (_camera != null && _surfaceReady)
		{
			startPreview();
		}
	}



	public void showSurfaceView()
	{
		setVisibility( View.VISIBLE );
	}



	public void hideSurfaceView()
	{
		setVisibility( View.GONE );
	}



	//---------------------------------------------------------------------------
	//
	//	S U R F A C E
	//
	//---------------------------------------------------------------------------



	@Override
	public void surfaceCreated( SurfaceHolder holder )
	{
		Logger.d( TAG, "surfaceCreated" );
	}



	@Override
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
	{
		Logger.d( TAG, "surfaceChanged( %d, %d )", width, height );
		_surfaceReady = true;
		if (_camera != null)
		{
			startPreview();
		}
	}



	@Override
	public void surfaceDestroyed( SurfaceHolder holder )
	{
		Logger.d( TAG, "surfaceDestroyed" );
		_surfaceReady = false;
		if (_camera != null)
		{
			_camera.stopPreview();
		}
	}



	//---------------------------------------------------------------------------
	//
	//	P R E V I E W
	//
	//---------------------------------------------------------------------------



	private void startPreview()
	{
		try
		{
			_camera.stopPreview();
			Camera.Parameters parameters = _camera.getParameters();
			applyTorchMode( parameters );
			_camera.setParameters( parameters );
			_camera.setDisplayOrientation( displayOrientation() );
			_camera.setPreviewDisplay( getHolder() );
			_camera.setPreviewCallback( _previewCallback );
			_camera.startPreview();
			_camera.autoFocus( _autoFocusCallback );
		}
		catch (Exception e)
		{
			Errors.handleException( e );
		}
	}



	/**
	 * CameraOptions' torch modes as Camera1 flash modes: "on" the torch, "off", "auto" the camera's
	 * own choice; a mode that the camera does not list is left as it is.
	 */
	private void applyTorchMode( Camera.Parameters parameters )
	{
		String flashMode = Camera.Parameters.FLASH_MODE_AUTO;
		if (CameraOptions.TORCH_ON.equals( _torchMode ))
		{
			flashMode = Camera.Parameters.FLASH_MODE_TORCH;
		}
		else if (CameraOptions.TORCH_OFF.equals( _torchMode ))
		{
			flashMode = Camera.Parameters.FLASH_MODE_OFF;
		}
		List<String> supported = parameters.getSupportedFlashModes();
		if (supported != null && supported.contains( flashMode ))
		{
			parameters.setFlashMode( flashMode );
		}
	}



	/**
	 * The clockwise turn that shows the sensor's image upright on the display as it is rotated now;
	 * a front camera's preview is mirrored, so its turn is counted the other way.
	 */
	private int displayOrientation()
	{
		WindowManager windowManager = (WindowManager) getContext().getSystemService( Context.WINDOW_SERVICE );
		int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
		if (_cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
			return (360 - (_cameraInfo.orientation + degrees) % 360) % 360;
		}
		return (_cameraInfo.orientation - degrees + 360) % 360;
	}

}
