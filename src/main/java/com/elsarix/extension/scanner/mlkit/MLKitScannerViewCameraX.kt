/*
 * Shows a CameraX preview and runs ML Kit barcode detection on its frames, inside the activity's
 * views, and reports each detected code as an extension event. The class is its own
 * LifecycleOwner: the activity state callbacks move its LifecycleRegistry, and the bound camera
 * use cases follow that state. startScan fetches the camera provider asynchronously, and its
 * main-thread listener calls bindCameraUseCases only if no stopScan cleared startRequested in the
 * meantime. Binding builds the scanner, the PreviewView placed by the viewport frame and the
 * preview and analysis use cases; stopScan and dispose release them.
 */
package com.elsarix.extension.scanner.mlkit

import android.graphics.Color
import android.graphics.Rect
import android.widget.FrameLayout
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.elsarix.core.ActivityStateListener
import com.elsarix.core.utils.FREUtils
import com.elsarix.core.utils.IActivityResultExtensionContext
import com.elsarix.extension.scanner.CameraOptions
import com.elsarix.extension.scanner.ScannerOptions
import com.elsarix.extension.scanner.ViewportOptions
import com.elsarix.extension.scanner.events.ExtensionEvent
import com.elsarix.extension.scanner.events.ScannerEvent
import com.elsarix.extension.scanner.utils.Errors
import com.elsarix.extension.scanner.utils.Logger
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

/**
 * CameraX implementation of the View Scanner
 */
class MLKitScannerViewCameraX(
        /**
         * activity context
         */
        private val _extContext: IActivityResultExtensionContext,
        private val _scannerOptions: ScannerOptions,
        private val _viewportOptions: ViewportOptions,
        private val _cameraOptions: CameraOptions
)
    : ActivityStateListener(), LifecycleOwner
{
    //
    //  Variables
    //

    // Camera
    private var barcodeScanner: BarcodeScanner? = null
    // Set by startScan's listener and kept by stopScan, so isScanning turns false through the
    // scanner and view instead.
    private var cameraProvider: ProcessCameraProvider? = null
    // Assigned fresh by each startScan and read only inside that call's listener.
    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    // Created by bindCameraUseCases and detached and cleared by stopScan.
    private var previewView: PreviewView? = null
    // Cleared by stopScan, so a start still waiting for the provider binds nothing
    private var startRequested = false


    // Holds the state that CameraX observes through getLifecycle to start and stop the bound use
    // cases.
    private val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)

    // Raises the owner to STARTED at construction, so use cases bound before any activity callback
    // arrives are active at once.
    init
    {
        // A new registry is already INITIALIZED, so only the move to STARTED dispatches lifecycle
        // events.
        lifecycleRegistry.currentState = Lifecycle.State.INITIALIZED
        lifecycleRegistry.currentState = Lifecycle.State.STARTED

        // After this, the activity's start, resume, pause and stop callbacks drive the registry.
        _extContext.registerActivityStateListener(this)
    }


    // CameraX reads this when bindToLifecycle is called with this owner.
    override fun getLifecycle(): Lifecycle
    {
        return lifecycleRegistry
    }

    // Unregisters before stopping, so no later activity callback changes the state of this owner.
    fun dispose()
    {
        _extContext.unregisterActivityStateListener(this)
        stopScan()
    }

    // Returns the owner to STARTED after onStop, which restarts the bound use cases.
    override fun onStart()
    {
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
    }

    override fun onResume()
    {
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    override fun onPause()
    {
        // Pausing keeps STARTED, so preview and analysis keep running while the activity is
        // paused.
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
    }

    override fun onStop()
    {
        // Use cases bound to this owner stop below STARTED, and start again with onStart.
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    //
    //  Scanning
    //

    /**
     * Is the scanner active
     */
    fun isScanning(): Boolean
    {
        // True only once bindCameraUseCases has made the scanner and the view and the provider has
        // been received.
        return barcodeScanner != null && cameraProvider != null && previewView != null
    }

    /**
     * Start the scanner
     */
    fun startScan(): Boolean
    {
        startRequested = true
        cameraProviderFuture = ProcessCameraProvider.getInstance(_extContext.activity)
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            if (startRequested)
            {
                bindCameraUseCases()
            }
        }, ContextCompat.getMainExecutor(_extContext.activity))
        return true
    }

    /**
     * Stop the scanner
     */
    fun stopScan(): Boolean
    {
        Logger.d(TAG, "stopScan()")
        startRequested = false
        // This returns false if startScan's listener has not yet bound all three parts; that
        // listener then binds nothing.
        if (!isScanning())
        {
            return false
        }
        // Closing releases the ML Kit client, and nulling it makes isScanning return false.
        barcodeScanner?.close()
        barcodeScanner = null

        // Stops preview and analysis frames for every use case bound through this provider.
        cameraProvider?.unbindAll()

        previewView?.let {
            val parent = it.parent
            // The view is detached only when its parent is a FrameLayout.
            if (parent is FrameLayout)
            {
                parent.removeView(it)
            }
            previewView = null
        }

        return true
    }

    /**
     * Set the view port to scan in.
     */
    fun setScanViewport(viewport: Rect?): Boolean
    {
        Logger.d(TAG, "setScanViewport( %s )", viewport!!.toShortString())
        try
        {
            // The frame is stored even when no preview exists, so the next bindCameraUseCases
            // places its view with it.
            _viewportOptions.frame = viewport

            if (previewView == null)
            {
                Logger.d(TAG, "setScanViewport() - previewView is null, cannot set viewport")
                return false
            }

            // The frame gives size and offset; for example Rect(10, 20, 310, 420) gives 300 by 400
            // pixels at left margin 10 and top margin 20.
            val layoutParams = FrameLayout.LayoutParams(
                    _viewportOptions.frame.width(),
                    _viewportOptions.frame.height()
            )
            layoutParams.leftMargin = _viewportOptions.frame.left
            layoutParams.topMargin = _viewportOptions.frame.top
            previewView!!.layoutParams = layoutParams

            previewView!!.requestLayout()
            previewView!!.invalidate()

            return true

        }
        catch (e: Exception)
        {
            Errors.handleException(e)
        }
        return false
    }


    /**
     * Initializes a camera bindings.
     *
     *  A CameraX use case emits data when bound to a lifecycle and made active. A use case may
     *  emit data throughout its lifecycle and may be used only when within the lifetime of a
     *  LifecycleOwner in the [Lifecycle.State.STARTED] state or beyond.
     */
    private fun bindCameraUseCases(): Unit
    {
        // Any exception during binding is handed to Errors.handleException, and scanner:start is
        // then not dispatched.
        try
        {
            // This clears use cases from a previous startScan before binding new ones, and the
            // scanner and preview view that it made.
            cameraProvider?.unbindAll()
            barcodeScanner?.close()
            (previewView?.parent as? FrameLayout)?.removeView(previewView)

            // Break down into barcode formats
            val barcodeFormats = ArrayList<Int>(0)
            // With null symbologies the list stays empty.
            if (_scannerOptions.symbologies != null)
            {
                for (symbology in _scannerOptions.symbologies)
                {
                    // Each symbology is mapped to an ML Kit format, and any that maps to
                    // FORMAT_UNKNOWN is skipped.
                    val barcodeFormat = MLKitUtils.symbologyToBarcodeFormat(symbology)
                    if (barcodeFormat != Barcode.FORMAT_UNKNOWN)
                    {
                        barcodeFormats.add(barcodeFormat)
                    }
                }
            }

            val barcodeScannerOptions = BarcodeScannerOptions
                .Builder()
                .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS, *barcodeFormats.toIntArray())
                .build()

            // Create a PreviewView to display the camera output
            previewView = PreviewView(_extContext.activity)
            // PERFORMANCE lets CameraX use a SurfaceView, and FILL_CENTER fills the viewport,
            // cropping the frame where aspect ratios differ.
            previewView!!.implementationMode = PreviewView.ImplementationMode.PERFORMANCE
            previewView!!.scaleType = PreviewView.ScaleType.FILL_CENTER
            previewView!!.setBackgroundColor(Color.RED)
            // Same placement as setScanViewport, taken from the stored frame.
            val layoutParams = FrameLayout.LayoutParams(
                    _viewportOptions.frame.width(),
                    _viewportOptions.frame.height()
            )
            layoutParams.leftMargin = _viewportOptions.frame.left
            layoutParams.topMargin = _viewportOptions.frame.top
            previewView!!.layoutParams = layoutParams
            previewView!!.requestLayout()
            previewView!!.invalidate()

            // Hands the view and its layout to FREUtils to attach it to the activity's view tree.
            FREUtils.addViewToAIR(_extContext, previewView!!, layoutParams)


            val preview = Preview
                .Builder()
                .build()
                .also {
                    // Routes camera frames to the PreviewView's surface.
                    it.setSurfaceProvider(previewView!!.surfaceProvider)
                }


            // The analyzer below reads this field on each frame.
            barcodeScanner = BarcodeScanning.getClient(barcodeScannerOptions)

            val imageAnalysis = ImageAnalysis
                .Builder()
                .build()
                .also {
                    // Analysis runs on the main executor, the same thread as the provider
                    // listener.
                    it.setAnalyzer(ContextCompat.getMainExecutor(_extContext.activity)) { imageProxy ->
                        val mediaImage = imageProxy.image!!
                        // Passing the frame's rotation lets ML Kit detect codes regardless of
                        // device orientation.
                        val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)

                        barcodeScanner!!
                            .process(image)
                            .addOnSuccessListener { barcodes ->
                                for (barcode in barcodes)
                                {
                                    // Each barcode has its own try, so one failed conversion does
                                    // not drop the others in the same frame.
                                    try
                                    {
                                        _extContext.dispatchEvent(
                                            "scanner:code:found",
                                            ScannerEvent.formatForEvent(MLKitUtils.barcodeToJSON(barcode))
                                        )
                                    } catch (e: Exception)
                                    {
                                        Errors.handleException(e)
                                    }
                                }
                            }
                            .addOnFailureListener {e ->
                                Logger.d(TAG, "Barcode scanning failed",e)
                                    // An error event is sent with "Unknown error" when the
                                    // exception has no message, and code 0.
                                    _extContext.dispatchEvent(
                                            ExtensionEvent.ERROR,
                                            ScannerEvent.formatForErrorEvent(e.message ?: "Unknown error", 0)
                                    )
                            }.addOnCompleteListener { _ ->
                                Logger.d(TAG, "Barcode scanning complete")
                                // Closing here runs after success or failure; CameraX delivers no
                                // further frames until the current one is closed.
                                imageProxy.close()
                            }
                    }
                }

            // Any camera option other than CAMERA_FRONT selects the back lens.
            val cameraSelector = CameraSelector
                .Builder()
                .requireLensFacing(
                    if (_cameraOptions.camera != CameraOptions.CAMERA_FRONT)
                        CameraSelector.LENS_FACING_BACK
                    else
                        CameraSelector.LENS_FACING_FRONT
                )
                .build()


            // Binds both use cases to this owner, so they run while the registry is at STARTED or
            // RESUMED.
            cameraProvider?.bindToLifecycle(this, cameraSelector, preview, imageAnalysis)

            // Sent after binding, only when no exception was thrown.
            _extContext.dispatchEvent("scanner:start", "{}")

        } catch (e: Exception)
        {
            Errors.handleException(e)
        }
    }

    //
    //  Constants
    //

    companion object
    {
        // Tag passed to every Logger call in this class.
        private const val TAG: String = "MLKitScannerView"
    }

}
