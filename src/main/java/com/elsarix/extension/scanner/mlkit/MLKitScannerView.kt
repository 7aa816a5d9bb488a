/*
 * Runs a live barcode scan by overlaying a camera preview on the activity's content view, feeding
 * each preview frame to an ML Kit barcode scanner and dispatching an event per barcode found.
 * startScan builds the scanner and preview, sizes the preview from the viewport options, attaches
 * it and opens the camera chosen by CameraOptions. stopScan undoes those steps and dispatches a
 * stopped event. A non-null _preview marks an active scan, while _previewing marks a running
 * camera and gates the repeating autofocus loop. The instance registers for activity state
 * callbacks when created, and dispose unregisters it.
 */
package com.elsarix.extension.scanner.mlkit

import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.elsarix.core.ActivityStateListener
import com.elsarix.core.utils.IActivityResultExtensionContext
import com.elsarix.extension.scanner.CameraOptions
import com.elsarix.extension.scanner.ScannerOptions
import com.elsarix.extension.scanner.ViewportOptions
import com.elsarix.extension.scanner.events.ExtensionEvent
import com.elsarix.extension.scanner.events.ScannerEvent
import com.elsarix.extension.scanner.utils.Errors
import com.elsarix.extension.scanner.utils.Logger
import com.elsarix.extension.scanner.view.ScannerCameraPreview
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

class MLKitScannerView
(
        private val                     _extContext: IActivityResultExtensionContext,
        private val                     _scannerOptions: ScannerOptions,
        private val                     _viewportOptions: ViewportOptions,
        private val                     _cameraOptions: CameraOptions
) : ActivityStateListener(), Camera.PreviewCallback
{

    init
    {
        _extContext.registerActivityStateListener(this)
    }

    // Unregisters first, so no lifecycle callback arrives during or after the teardown, then stops
    // any running scan; calling it while idle only unregisters.
    fun dispose()
    {
        _extContext.unregisterActivityStateListener(this)
        stopScan()
    }

    ///
    ///     State
    ///

    private var _barcodeScanner: BarcodeScanner? = null
    // Set by startCameraPreview and cleared by stopCameraPreview; null whenever no camera is open.
    private var _camera: Camera? = null
    private var _preview: ScannerCameraPreview? = null
    // True only between a successful camera start and its stop; doAutoFocus checks it so a delayed
    // focus request after stopping does nothing.
    private var _previewing = false


    //
    //  Auto focus redirects
    //

    private val _autoFocusHandler: Handler = Handler(Looper.getMainLooper())

    // Each finished focus attempt, successful or not, schedules another one 3000 ms later on the
    // main thread, so focusing repeats for as long as the preview runs.
    var autoFocusCB: Camera.AutoFocusCallback = Camera.AutoFocusCallback { success, camera ->
        Logger.d(TAG, "onAutoFocus( %b )", success)
        _autoFocusHandler.postDelayed(doAutoFocus, 3000)
    }

    // doAutoFocus is read only when the callback fires, so declaring it after autoFocusCB does not
    // matter. A runnable still queued after stopCameraPreview finds _camera null and ends the
    // loop.
    private val doAutoFocus: Runnable = Runnable {
        Logger.d(TAG, "doAutoFocus()")
        if (_camera != null && _previewing)
        {
            _camera!!.autoFocus(autoFocusCB)
        }
    }

    ///
    ///     Scanner Feature
    ///


    val isScanning: Boolean
        get() = _preview != null

    // Does nothing and returns true when a scan is already running. Otherwise it returns false
    // when no matching camera opens or an exception occurs, and true after dispatching
    // scanner:start.
    fun startScan(): Boolean
    {
        try
        {
            if (!isScanning)
            {
                // Map the requested symbologies to barcode formats
                val barcodeFormats = (_scannerOptions.symbologies ?: intArrayOf()).fold(mutableListOf<Int>(), {
                    // The fold starts from one empty list and returns it after every symbology, so
                    // the formats keep the order of the requested symbologies.
                    init, symbology ->
                    val f = MLKitUtils.symbologyToBarcodeFormat(symbology)
                    // Symbologies that map to FORMAT_UNKNOWN are dropped, and null symbologies give
                    // an empty list.
                    if (f != Barcode.FORMAT_UNKNOWN) {
                        init.add(f)
                    }
                    init
                })

                // Get a scanner instance

                val options = BarcodeScannerOptions.Builder()
                 .setBarcodeFormats(
                    Barcode.FORMAT_ALL_FORMATS,
                     *barcodeFormats.toIntArray()
                 )
                 .build()

                // A new client is made for each scan; stopScan closes it and sets the field back
                // to null, which also makes later frames skip processing.
                _barcodeScanner = BarcodeScanning.getClient(options)

                //
                //  Add the preview
                //

                _preview = ScannerCameraPreview(_extContext.activity, this, autoFocusCB, _cameraOptions.torchMode)
                _preview!!.setZOrderMediaOverlay(true)
                _preview!!.setZOrderOnTop(true)

                // Applied before the view is added, so the preview is attached with its final size
                // and position.
                setScanViewport(_viewportOptions.frame)

                _extContext.activity.findViewById<ViewGroup>(android.R.id.content)
                        .addView(_preview)

                startCameraPreview()
                // With no camera opened, startCameraPreview has stopped the scan
                if (!isScanning)
                {
                    return false
                }

                //
                //  Send event
                //

                _extContext.dispatchEvent(
                        "scanner:start",
                        "{}"
                )


            }
            return true
        }
        catch (e: Exception)
        {
            Errors.handleException(e)
        }
        return false
    }


    fun stopScan(): Boolean
    {
        Logger.d(TAG, "stopScan()")
        // Returns false when no scan is active. On a failed start this runs with _preview set, so
        // a stopped event is dispatched even though no start event was.
        if (isScanning)
        {
            // Closing and nulling the scanner first makes any preview frame still arriving skip
            // the scan.
            _barcodeScanner?.close()
            _barcodeScanner = null

            // The camera is released before _preview is cleared, because stopCameraPreview returns
            // early once _preview is null.
            stopCameraPreview()

            if (_preview!!.parent != null)
            {
                (_preview!!.parent as ViewGroup).removeView(_preview)
            }

            _preview = null

            //
            //  Send event
            //

            _extContext.dispatchEvent(
                    "scanner:stopped",
                    "{}"
            )

            return true
        }
        return false
    }


    // The frame is stored even without a preview so the next startScan uses it. For example,
    // Rect(10, 20, 110, 220) gives a 100 by 200 preview with left and top margins of 10 and 20.
    fun setScanViewport(viewport: Rect?): Boolean
    {
        Logger.d(TAG, "setScanViewport( %s )", viewport!!.toShortString())
        try
        {
            _viewportOptions.frame = viewport
            if (_preview != null)
            {
                val params = FrameLayout.LayoutParams(
                        viewport.width(),
                        viewport.height(),
                        Gravity.NO_GRAVITY
                )
                params.leftMargin = viewport.left
                params.topMargin = viewport.top
                _preview!!.layoutParams = params
            }
            return true
        }
        catch (e: Exception)
        {
            Errors.handleException(e)
        }
        return false
    }

    ///
    ///     Camera Methods
    ///

    private fun startCameraPreview()
    {
        if (_preview == null)
        {
            return
        }
        try
        {
            // Cleared first so that a failed open leaves null and leads to the stopScan path
            // below.
            _camera = null

            // The local shadows the cameraId property, so the camera search runs once and the same
            // index is used for opening and for CameraInfo.
            val cameraId = this.cameraId
            if (cameraId >= 0)
            {
                _camera = Camera.open(cameraId)
            }
            // With no matching camera, or a null from Camera.open, the scan is torn down and
            // startScan then sees isScanning as false.
            if (_camera == null)
            {
                stopScan()
                return
            }
            val cameraInfo = Camera.CameraInfo()
            Camera.getCameraInfo(cameraId, cameraInfo)
            _preview!!.setCamera(_camera, cameraInfo)
            _preview!!.showSurfaceView()

            //
            //  Start

            _previewing = true
        }
        catch (e: Exception)
        {
            Errors.handleException(e)
            // Any failure while opening or attaching the camera also ends the scan.
            stopScan()
        }
    }


    // Returns the index of the first camera whose facing matches CameraOptions.camera, skipping
    // others. For example, with a front camera at 0 and a rear one at 1, CAMERA_REAR gives 1.
    // Returns -1 when nothing matches or there are no cameras.
    private val cameraId: Int
        get()
        {
            val numberOfCameras = Camera.getNumberOfCameras()

            var cameraInfo = Camera.CameraInfo()

            for (i in 0 until numberOfCameras)
            {
                Camera.getCameraInfo(i, cameraInfo)
                when (cameraInfo.facing)
                {
                    Camera.CameraInfo.CAMERA_FACING_BACK -> {
                        if (_cameraOptions.camera == CameraOptions.CAMERA_REAR) {
                            return i
                        }
                    }
                    Camera.CameraInfo.CAMERA_FACING_FRONT -> {
                        if (_cameraOptions.camera == CameraOptions.CAMERA_FRONT) {
                            return i
                        }
                    }
                }
            }
            return -1
        }


    private fun stopCameraPreview()
    {
        if (_preview == null)
        {
            return
        }
        try
        {
            // The preview drops the camera first, then autofocus is cancelled and the frame
            // callback cleared so no more frames or focus callbacks arrive, and only then is the
            // camera stopped and released.
            if (_camera != null)
            {
                _preview!!.setCamera(null, null)
                _camera!!.cancelAutoFocus()
                _camera!!.setPreviewCallback(null)
                _camera!!.stopPreview()
                _camera!!.release()
                _preview!!.hideSurfaceView()
                // With _previewing false and _camera null, a pending doAutoFocus does nothing.
                _previewing = false
                _camera = null
            }
        }
        catch (e: Exception)
        {
            Errors.handleException(e)
        }
    }



    /**
     * Passes each preview frame to the barcode scanner
     * and dispatches an event for every barcode found.
     */
    override fun onPreviewFrame(data: ByteArray?, camera: Camera)
    {
        // The frame size comes from the camera's current preview size, and the bytes are read as
        // NV21 with rotation 0.
        val parameters = camera.getParameters()
        val size: Camera.Size = parameters.getPreviewSize()

        val image = InputImage.fromByteArray(
            data!!, size.width, size.height, 0,
            ImageFormat.NV21
        )

        // Results arrive asynchronously through the listeners. Every barcode in every processed
        // frame dispatches its own event, so a code held in view is reported once per frame.
        _barcodeScanner?.process(image)?.addOnSuccessListener { barcodes ->
            // Task completed successfully
            for (barcode in barcodes) {
                // Each barcode is formatted in its own try, so one failing conversion does not
                // stop events for the others.
                try {
                    _extContext.dispatchEvent(
                            "scanner:code:found",
                            ScannerEvent.formatForEvent(MLKitUtils.barcodeToJSON(barcode))
                    )
                } catch (e: Exception) {
                    Errors.handleException(e)
                }
            }
        }?.addOnFailureListener { e ->
            // Task failed with an exception
            Logger.d(TAG, "Barcode scanning failed", e)
            // A failed frame dispatches an extension error event with code 0 and the exception
            // message, or "Unknown error" when there is none.
            _extContext.dispatchEvent(
                    ExtensionEvent.ERROR,
                    ScannerEvent.formatForErrorEvent(e.message ?: "Unknown error", 0)
            )
        }
    }

    companion object
    {
        private const val TAG = "MLKitScannerView"
    }
}
