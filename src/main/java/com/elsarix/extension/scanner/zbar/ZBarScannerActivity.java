/*
 * Runs a full-screen camera scan that decodes barcodes with ZBar and hands the decoded text and
 * symbol type back to the activity that launched it. onCreate reads the launch extras, configures
 * the ImageScanner and builds the preview with an optional overlay, heading, message and cancel
 * bar. onResume opens the camera and registers a receiver for the stop broadcast. Each preview
 * frame goes to onPreviewFrame, which decodes it and reports found codes through Scanner.context.
 * stopScan halts the preview, sets the activity result and finishes, and onPause releases the
 * camera.
 */
package com.elsarix.extension.scanner.zbar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsarix.extension.scanner.CameraOptions;
import com.elsarix.extension.scanner.Scanner;
import com.elsarix.extension.scanner.events.ScannerEvent;
import com.elsarix.extension.scanner.utils.Errors;
import com.elsarix.extension.scanner.utils.Logger;
import com.elsarix.extension.scanner.view.ScannerCameraPreview;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ZBarScannerActivity
	extends Activity
	implements Camera.PreviewCallback, View.OnClickListener
{
	
	public static final String TAG					= ZBarScannerActivity.class.getSimpleName();
	
	/**
	 * Broadcast action that ends the scan from outside; the receiver reacts to it only while the
	 * screen is resumed.
	 */
	public static final String STOP_SCAN			= "com.elsarix.extension.scanner.zbar.stop_scan";
	/**
	 * Result extras read by the launcher: SCAN_RESULT holds the decoded text and SCAN_RESULT_TYPE
	 * the ZBar symbol type.
	 */
	public static final String SCAN_RESULT			= "SCAN_RESULT";
	public static final String SCAN_RESULT_TYPE		= "SCAN_RESULT_TYPE";
	/**
	 * Optional int-array extra of symbol types; when present it replaces any symbologies enabled
	 * earlier in onCreate.
	 */
	public static final String SCAN_MODES			= "SCAN_MODES";
	public static final String ERROR_INFO			= "ERROR_INFO";
	
	// ActionScript's colours are 0xRRGGBB: this alpha draws them opaque
	private static final int OPAQUE				= 0xFF000000;
	
	
	private Camera					_camera;
	private Camera.CameraInfo		_cameraInfo;
	private ScannerCameraPreview 	_preview;
	private Handler 				_autoFocusHandler;
	/**
	 * Gates the autofocus loop: doAutoFocus refocuses only while this is true and a camera is
	 * open.
	 */
	private boolean 				_previewing = false;
	private ImageScanner 			_scanner;
	/**
	 * When true the first decoded code ends the scan; otherwise scanning goes on and the latest
	 * code is returned when the screen stops.
	 */
	private boolean					_singleResult = false;
	private String					_cameraSelection = CameraOptions.CAMERA_REAR;
	private String					_torchMode = CameraOptions.TORCH_AUTO;
	private Bitmap					_overlay = null;
	private TextView				_cancelText = null;
	
	/**
	 * Fallback overlay, used when the launching intent carries no "overlay" extra.
	 */
	public static Bitmap overlay;

	/**
	 * Latest decoded data and type from onPreviewFrame; stopScan reports success only when
	 * _symData is non-empty, so the initial empty string means nothing was found.
	 */
	private String _symData = "";
	private int _symType = 0;
	
	/**
	 * Registered in onResume and unregistered in onPause, so a STOP_SCAN broadcast is handled only
	 * while the screen is in the foreground.
	 */
	private BroadcastReceiver _receiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			update(intent);
		}
	};
	
	
	/**
	 * The native ZBar libraries load with the class, before onCreate creates the ImageScanner;
	 * iconv is loaded first.
	 */
	static 
	{
		System.loadLibrary("iconv");
		System.loadLibrary("zbarjni");
	}

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Logger.d( TAG, "onCreate" );
		try
		{
			
			// Without a camera the screen ends at once, cancelled, before any extra is read.
			if ( !isCameraAvailable() )
			{
				Logger.d( TAG, "cancelling scan, no camera available" );
				stopScan();
				return;
			}
			
			Intent intent			= getIntent();
			this._singleResult		= intent.getBooleanExtra("singleResult", false);
			String heading 			= intent.getStringExtra("heading");
			String message			= intent.getStringExtra("message");
			String cancelLabel		= intent.getStringExtra("cancelLabel");
			// Example: textColour 0x336699 becomes 0xFF336699, and a missing colour extra gives
			// opaque black.
			int textColour			= intent.getIntExtra("textColour", 0) | OPAQUE;
			int backgroundColour	= intent.getIntExtra("backgroundColour", 0) | OPAQUE;
			// A density of 3 is used when the extra is absent; both values are applied to all
			// symbologies further down.
			int xDensity			= intent.getIntExtra("x_density", 3);
			int yDensity			= intent.getIntExtra("y_density", 3);
			// symbologies, heading, message, cancelLabel and camera are dereferenced below without
			// null checks, so a missing extra throws and the catch ends the scan cancelled.
			int[] symbologies		= intent.getIntArrayExtra("symbologies");
			_cameraSelection		= intent.getStringExtra("camera");
			_torchMode				= intent.getStringExtra("torchMode");
			
			if (intent.hasExtra("overlay"))
			{
				_overlay			= intent.getParcelableExtra("overlay");
			}
			else
			{
				_overlay = overlay;
			}
			
			
			// requestWindowFeature has to come before setContentView, which is called at the end
			// of this block.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			_autoFocusHandler 			= new Handler( );
			_scanner 					= new ImageScanner();
			
			//
			// Apply custom symbologies
			//
			if (symbologies.length > 0)
			{
				// Symbol.NONE with ENABLE 0 turns every symbology off, so only those enabled in the
				// loop below stay active.
				_scanner.setConfig(Symbol.NONE, Config.ENABLE, 0);

				for (int i = 0; i < symbologies.length; i++)
				{
					_scanner.setConfig(symbologies[i], Config.ENABLE, 1);
				}
			}
			
			
			//
			// Set density of scans
			//
			_scanner.setConfig(Symbol.NONE, Config.X_DENSITY, xDensity);
			_scanner.setConfig(Symbol.NONE, Config.Y_DENSITY, yDensity);
			
			// Allows configuration of specific scan modes
			int[] scanModes = getIntent().getIntArrayExtra(SCAN_MODES);
			// This runs after the symbologies block and again disables everything first, so when
			// SCAN_MODES is present only its types stay enabled: symbologies {A} with SCAN_MODES
			// {B} leaves only B.
			if (scanModes != null) {
				_scanner.setConfig(Symbol.NONE, Config.ENABLE, 0);
				
				for (int i : scanModes) {
					_scanner.setConfig(i, Config.ENABLE, 1);
				}
			}
			
			//
			//  Layout
			//
			
			FrameLayout baseLayout = new FrameLayout(this);
			baseLayout.setLayoutParams( new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT) );
			
			//
			//  Add preview
			//
			FrameLayout previewContainer = new FrameLayout(this);
			_previewing = true;
			// The preview gets this activity and autoFocusCB here, but a camera is attached to it
			// only in onResume.
			_preview = new ScannerCameraPreview( this, this, autoFocusCB, this._torchMode );
			previewContainer.addView(_preview);
			
			//
			//  Add the overlay
			//
			if (_overlay != null)
			{
				ImageView overlayImage = new ImageView(this);
				overlayImage.setImageBitmap(_overlay);
				
				LayoutParams overlayLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				overlayLayoutParams.gravity = Gravity.CENTER;
				overlayImage.setLayoutParams(overlayLayoutParams);
				previewContainer.addView(overlayImage);
			}
			
			previewContainer.requestLayout();
			baseLayout.addView(previewContainer);
			
			
			LinearLayout textLayout = new LinearLayout(this);
			LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			textLayoutParams.gravity = Gravity.TOP;
		    textLayout.setOrientation(LinearLayout.VERTICAL);
			textLayout.setLayoutParams( textLayoutParams );
			
			// A heading on its own gets 40 px padding on every side; with a message below, its
			// bottom padding drops to 3 and the message's top padding to 5, so the two read as one
			// block.
			if ( heading.length() > 0 )
			{
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
				TextView headingView = new TextView(this);
				headingView.setLayoutParams( params );
				headingView.setText( heading );
				headingView.setTextSize( 16 );
				headingView.setTextColor( textColour );
				headingView.setBackgroundColor( backgroundColour );
				
				if ( message.length() == 0 )
					headingView.setPadding( 40, 40, 40, 40 );
				else
					headingView.setPadding( 40, 40, 40, 3 );
				
				textLayout.addView( headingView );
			}
			if ( message.length() > 0 )
			{
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
				TextView messageView = new TextView(this);
				messageView.setLayoutParams( params );	
				messageView.setText( message );
				messageView.setTextSize( 20 );
				messageView.setTextColor( textColour );
				messageView.setBackgroundColor( backgroundColour );
				
				if ( heading.length() == 0 )
					messageView.setPadding( 40, 40, 40, 40 );
				else
					messageView.setPadding( 40, 5, 40, 25 );
				
				textLayout.addView( messageView );
			}
			
			baseLayout.addView(textLayout);
			
			// An empty cancelLabel shows no cancel bar and leaves _cancelText null, which onClick
			// checks.
			if ( cancelLabel.length() > 0 )
			{
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
				params.gravity = Gravity.BOTTOM;
				_cancelText = new TextView(this);
				_cancelText.setLayoutParams( params );	
				_cancelText.setText( cancelLabel );
				_cancelText.setTextSize( 22 );
				_cancelText.setTextColor( textColour );
				_cancelText.setBackgroundColor( backgroundColour );
				_cancelText.setPadding( 40, 40, 40, 40 );
				_cancelText.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );
				_cancelText.setClickable( true );
				_cancelText.setOnClickListener( this );
				baseLayout.addView( _cancelText );
			}
			setContentView(baseLayout);
			
			// Scanner.context can be null, so every dispatch in this class is guarded.
			if (Scanner.context != null)
			{
				Scanner.context.dispatchEvent( "scanner:start", "{}" );
			}
		}
		catch (Exception e)
		{
			Errors.handleException(e);
			// A screen left half built would fail in its later lifecycle calls: end it cancelled
			stopScan();
		}
	}

	
	
	@Override
	protected void onResume() 
	{
		Logger.d( TAG, "onResume()" );
		super.onResume();
	
		try
		{
			// From API 33 registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED keeps the
			// STOP_SCAN receiver private to the app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				registerReceiver( _receiver, new IntentFilter(STOP_SCAN), Context.RECEIVER_NOT_EXPORTED  );
			}
			else
			{
				registerReceiver( _receiver, new IntentFilter(STOP_SCAN) );
			}
			Logger.d( TAG, "Opening camera: %s", _cameraSelection );
			_camera = null;
			
			// Any selection other than CAMERA_REAR picks the front camera; the first camera facing
			// that way is opened, and its CameraInfo stays in _cameraInfo for the preview.
			int which = Camera.CameraInfo.CAMERA_FACING_BACK;
			if (!_cameraSelection.equals(CameraOptions.CAMERA_REAR))
			{
				which =  Camera.CameraInfo.CAMERA_FACING_FRONT;
			}
			
			for (int i = 0; i < Camera.getNumberOfCameras(); i++)
			{
				_cameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(i, _cameraInfo);
				if (_cameraInfo.facing == which)
				{
					_camera = Camera.open(i);
					break;
				}
			}

			
			// No camera faces the requested way, so the scan ends cancelled.
			if ( _camera == null )
			{
				stopScan( );
				return;
			}
			
			_preview.setCamera(_camera, _cameraInfo);
			_preview.showSurfaceView();
			_previewing = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			stopScan();
		}
	}

	
	
	@Override
	protected void onPause() 
	{
		Logger.d( TAG, "onPause()" );
		super.onPause();
		// Pairs with the registration in onResume.
		unregisterReceiver( _receiver );
		
		if (_camera != null)
		{
			// The preview is detached and the preview callback dropped before release, so no frame
			// reaches onPreviewFrame after the camera is freed; nulling _camera also stops
			// doAutoFocus.
			_preview.setCamera(null, null);
			_camera.cancelAutoFocus();
			_camera.setPreviewCallback(null);
			_camera.stopPreview();
			_camera.release();
			_preview.hideSurfaceView();
			_previewing = false;
			_camera = null;
		}
	}
	
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Logger.d( TAG, "onConfigurationChanged" );
	}
	
	
	
	@Override
	public void onBackPressed()
	{
		Logger.d(TAG, "onBackPressed()");
		// The result is set before the back press finishes the screen, so a code found in
		// multi-result mode is returned
		stopScan();
		super.onBackPressed();
	}
	
	
	
	@Override
	public void onClick(View v) 
	{
		Logger.d(TAG, "Cancel clicked");
		if (_cancelText != null)
		{
			// Removing the listener means a second tap sends no second cancelled event; this
			// method does not finish the screen itself.
			_cancelText.setOnClickListener(null);
		}
		if (Scanner.context != null)
		{
			try
			{
				Scanner.context.dispatchEvent( "scanner:cancelled", "" );
			}
			catch (Exception e)
			{
				
			}
		}
	}



	public void update(Intent intent) 
	{
		Logger.d(TAG, "update( %s )", intent.getAction());
		if (STOP_SCAN.equals( intent.getAction() ))
		{
			stopScan();
		}
	}	


	
	//---------------------------------------------------------------------------
	//
	// 
	//	C O N V E N I E N C E 	M E T H O D S   
	//
	//---------------------------------------------------------------------------
	
	
	
	private boolean isCameraAvailable() 
	{
		try
		{
			int numberOfCameras = Camera.getNumberOfCameras();
			
			PackageManager pm = this.getPackageManager();
			boolean deviceHasCameraFeature = pm.hasSystemFeature( PackageManager.FEATURE_CAMERA_ANY );
			
			Logger.d( TAG, "deviceHasCameraFeature=%b numberOfCameras=%d", deviceHasCameraFeature, numberOfCameras );
			
			// Either signal counts as a camera: the system feature or a positive camera count. Any
			// exception is read as no camera.
			if ( deviceHasCameraFeature || numberOfCameras > 0)
				return true;
			return false;
		}
		catch ( Exception e )
		{
			Errors.handleException(e);
		}
		return false;
	}


	/*************************************************************************
	 * 
	 * 
	 * 
	 *  AUTOFOCUS  
	 * 
	 * 
	 *************************************************************************/
	
	
	
	private Runnable doAutoFocus = new Runnable() 
	{
			@Override
			public void run() 
			{
				// Ends the autofocus loop once onPause or stopScan clears the camera or the
				// previewing flag.
				if ( _camera != null && _previewing )
					_camera.autoFocus(autoFocusCB);
			}
	};
	
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() 
	{
		@Override
		public void onAutoFocus(boolean success, Camera camera) 
		{
			// Each completed focus, successful or not, schedules the next attempt one second
			// later, which gives a repeating refocus cycle.
			_autoFocusHandler.postDelayed( doAutoFocus, 1000 );
		}
	};
	
	
	/*************************************************************************
	 * 
	 * 
	 * 
	 *  CAPTURE / SCANNING  
	 * 
	 * 
	 *************************************************************************/
	
	
	public void stopScan()
	{
		stopScan( "", 0 );
	}
	
	
	public void stopScan(String symData, int symType)
	{
		Logger.d( TAG, "stopScan( %s, %d )", symData, symType );
		
		// The preview is stopped here, but the camera is released only in onPause, which follows
		// finish.
		if (_camera != null)
		{
			_camera.cancelAutoFocus();
			_camera.setPreviewCallback(null);
			_camera.stopPreview();
			_previewing = false;
		}
		
		try
		{
			if (Scanner.context != null)
			{
				Scanner.context.dispatchEvent( "scanner:stopped", "{}" );
			}
		}
		catch (Exception e)
		{
			
		}
		
		Intent intent = new Intent();
		
		// The result comes from the _symData and _symType fields: an empty _symData returns
		// RESULT_CANCELED with ERROR_INFO, and anything else returns RESULT_OK with the code.
		if ( _symData.isEmpty() )
		{
			intent.putExtra( ERROR_INFO, "Camera unavailable" );
			setResult( RESULT_CANCELED, intent );
		}
		else
		{
			intent.putExtra( SCAN_RESULT, _symData );
			intent.putExtra( SCAN_RESULT_TYPE, _symType);
			setResult( RESULT_OK, intent );
		}
		
		finish();
		
	}

	
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		// The frame is read as ZBar's 8-bit greyscale Y800 at the current preview size.
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size size = parameters.getPreviewSize();

		Image barcode = new Image(size.width, size.height, "Y800");
		barcode.setData(data);

		int result = _scanner.scanImage(barcode);
	
		// A non-zero result means at least one symbol was decoded in this frame.
		if ( result != 0 )
		{
			SymbolSet syms = _scanner.getResults();
			// Only the first symbol with non-empty data is used per frame: it is dispatched as
			// scanner:code:found and the method returns. Symbols with empty data still overwrite
			// _symData and _symType before they are skipped.
			for (Symbol sym : syms) 
			{
				_symData = sym.getData();
				_symType = sym.getType();
				
				if (!TextUtils.isEmpty( _symData ))
				{
					if (Scanner.context != null)
					{
						Scanner.context.dispatchEvent( "scanner:code:found", ScannerEvent.formatForEvent( ZBarUtils.symbolToJSON( sym ) ));
					}
					
					// In multi-result mode later frames keep overwriting _symData, so stopScan
					// returns the most recent code.
					if ( _singleResult )
					{
						stopScan( _symData, _symType );
					}
					return;
				}
			}
		}
	}

	

}
