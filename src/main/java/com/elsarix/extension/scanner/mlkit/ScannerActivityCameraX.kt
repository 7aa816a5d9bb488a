/*
 * Runs a full-screen CameraX preview that scans barcodes with ML Kit and reports each hit as an
 * event through Scanner.context. onCreate reads the three option sets from the launching intent,
 * styles the overlay text and colours, then waits for the camera provider and binds the preview
 * and analysis use cases. Each analysed frame goes to the shared barcodeScanner; found codes
 * dispatch "scanner:code:found" and, when singleResult is set, end the activity. stopScan releases
 * the scanner and camera and finishes; it is reached from the cancel label, from a STOP_SCAN
 * broadcast while the activity is resumed, and from onDestroy.
 */
package com.elsarix.extension.scanner.mlkit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import com.elsarix.extension.scanner.ActivityOptions
import com.elsarix.extension.scanner.CameraOptions
import com.elsarix.extension.scanner.R
import com.elsarix.extension.scanner.Scanner
import com.elsarix.extension.scanner.ScannerOptions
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

class ScannerActivityCameraX : AppCompatActivity()
{
    /**
     * Filled in onCreate from the launching intent and null until then, so every read uses a safe
     * call.
     */
    var activityOptions: ActivityOptions? = null
    private var cameraOptions: CameraOptions? = null
    private var scannerOptions: ScannerOptions? = null


    override fun onCreate( savedInstanceState: Bundle? )
    {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.scanner_view_camerax)

        // Options are parsed before the views and camera are set up, because both read them.
        activityOptions = ActivityOptions.fromIntent(getIntent())
        scannerOptions = ScannerOptions.fromIntent(getIntent())
        cameraOptions = CameraOptions.fromIntent(getIntent())

        val headingText = findViewById<TextView>(R.id.headingText)
        headingText.text = activityOptions?.heading
        val messageText = findViewById<TextView>(R.id.messageText)
        messageText.text = activityOptions?.message
        val cancelText = findViewById<TextView>(R.id.cancelText)
        cancelText.text = activityOptions?.cancelLabel
        cancelText.setOnClickListener {
            // Cancel sends an empty-object event before teardown, so listeners hear of it as well
            // as the activity result becoming RESULT_CANCELED.
            dispatchEvent("scanner:cancelled", "{}")
            stopScan(RESULT_CANCELED)
        }

        // Text colour (0xRRGGBB, drawn opaque)
        if (activityOptions != null && activityOptions!!.textColour != 0) {
            // `or OPAQUE` forces the alpha byte to 0xFF, so 0x336699 becomes 0xFF336699 and a
            // colour given without alpha is not drawn transparent; a value of 0 leaves the
            // layout's own colours.
            headingText.setTextColor(activityOptions!!.textColour or OPAQUE)
            messageText.setTextColor(activityOptions!!.textColour or OPAQUE)
            cancelText.setTextColor(activityOptions!!.textColour or OPAQUE)
        }

        // Colour (0xRRGGBB, drawn opaque)
        if (activityOptions != null && activityOptions!!.colour != 0) {
            val overlay = findViewById<View>(R.id.overlayLayout)
            overlay.setBackgroundColor(activityOptions!!.colour or OPAQUE)
            val cancel = findViewById<View>(R.id.cancelText)
            cancel.setBackgroundColor(activityOptions!!.colour or OPAQUE)
        }

        // hide system UI
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later only the status bar is hidden, through the insets controller;
            // older releases use the deprecated fullscreen flag instead.
            val insetsController = window.insetsController
            insetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            @Suppress("DEPRECATION")
            run {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }

        // The provider arrives asynchronously and the listener runs on the main thread, so binding
        // happens there after onCreate has returned.
        cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            // get() returns at once here because the listener only fires after the future has
            // completed.
            cameraProvider = cameraProviderFuture.get()
            bindCameraUseCases()
        }, ContextCompat.getMainExecutor(this))
    }


    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    private var cameraProvider: ProcessCameraProvider? = null

    private fun bindCameraUseCases() {
        try {
            // Clears earlier bindings so a repeated call does not stack use cases on the same
            // lifecycle.
            cameraProvider?.unbindAll()

            // Symbologies without a matching ML Kit format are skipped
            val symbologies = scannerOptions?.symbologies
                ?.map { MLKitUtils.symbologyToBarcodeFormat(it) }
                ?.filter { it != Barcode.FORMAT_UNKNOWN }
                ?.toIntArray() ?: intArrayOf()

            // The mapped formats are spread into the builder's varargs after FORMAT_ALL_FORMATS;
            // an empty list passes FORMAT_ALL_FORMATS alone.
            val options = BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS, *symbologies)
                .build()

            val previewView = findViewById<PreviewView>(R.id.previewView)
            // FILL_CENTER fills the view and crops the edges rather than letterboxing.
            previewView.scaleType = PreviewView.ScaleType.FILL_CENTER

            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)

            // Kept in a field so stopScan can close and clear it.
            barcodeScanner = BarcodeScanning.getClient(options)
            val imageAnalysis = ImageAnalysis.Builder().build()

            // Under ImageAnalysis's default keep-only-latest strategy no new frame arrives until
            // this ImageProxy is closed, so frames are processed one at a time.
            imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this)) { imageProxy: ImageProxy ->
                val mediaImage = imageProxy.image
                // rotationDegrees tells ML Kit how the frame is turned from upright, so codes are
                // found in any device orientation.
                val image = InputImage.fromMediaImage(mediaImage!!, imageProxy.imageInfo.rotationDegrees)
                val result = barcodeScanner!!.process(image)
                result.addOnSuccessListener { barcodes ->
                    for (barcode in barcodes) {
                        try {
                            // Each barcode is converted and sent on its own, so a failure on one
                            // is handled without losing the rest of the frame.
                            val data = ScannerEvent.formatForEvent(MLKitUtils.barcodeToJSON(barcode))
                            dispatchEvent("scanner:code:found", data)
                            // With singleResult, stopScan runs after the first dispatched code,
                            // but the loop still covers the frame's remaining barcodes, so one
                            // frame can emit several events.
                            if (activityOptions?.singleResult == true) {
                                stopScan(RESULT_OK)
                            }
                        } catch (e: Exception) {
                            Errors.handleException(e)
                        }
                    }
                }.addOnFailureListener { e ->
                    Logger.d(TAG, "Barcode scanning failed", e)
                    // A missing message falls back to "Unknown error"; the code argument is always
                    // 0.
                    dispatchEvent(ExtensionEvent.ERROR, ScannerEvent.formatForErrorEvent(e.message ?: "Unknown error", 0))
                }.addOnCompleteListener {
                    Logger.d(TAG, "Barcode scanning complete")
                    // Closing in the complete listener frees the frame after success or failure
                    // alike, letting the analyser receive the next one.
                    imageProxy.close()
                }
            }

            // Any camera value other than CAMERA_FRONT, including null options, picks the back
            // lens.
            val cameraSelector = CameraSelector.Builder()
                .requireLensFacing(if (cameraOptions?.camera != CameraOptions.CAMERA_FRONT) CameraSelector.LENS_FACING_BACK else CameraSelector.LENS_FACING_FRONT)
                .build()

            // Binding to this activity's lifecycle lets CameraX start and stop the camera along
            // with it.
            cameraProvider?.bindToLifecycle(this, cameraSelector, preview, imageAnalysis)

            // Sent only if binding returned without throwing; an exception skips it and goes to
            // Errors.handleException.
            dispatchEvent("scanner:start", "{}")

        } catch (e: Exception) {
            Errors.handleException(e)
        }
    }

    var barcodeScanner: BarcodeScanner? = null

    /**
     * When called again, the cleared scanner field means the scanner is not closed a second time.
     */
    fun stopScan( result: Int )
    {
        Logger.d(TAG, "stopScan( %d )", result)
        barcodeScanner?.close()
        barcodeScanner = null
        cameraProvider?.unbindAll()
        setResult(result)
        finish()
    }


    /*******************************************
     *
     *
     * Updates
     *
     *
     ******************************************/

    fun update( intent: Intent )
    {
        Logger.d(TAG, "update( %s )", intent.action)
        // Only the STOP_SCAN action ends the scan, reported as RESULT_OK; other actions are only
        // logged.
        if (STOP_SCAN == intent.action) {
            stopScan(RESULT_OK)
        }
    }


    /**
     * Forwards each received intent to update; it is registered for the STOP_SCAN action only.
     */
    private val _receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive( context: Context, intent: Intent )
        {
            update(intent)
        }
    }


    /*******************************************
     *
     *
     * Events
     *
     *
     ******************************************/

    fun dispatchEvent(type: String, data: String) {
        // With no Scanner.context the event is dropped.
        Scanner.context?.dispatchEvent(type, data)
    }


    /*******************************************
     *
     *
     * Lifecycle
     *
     *
     ******************************************/

    override fun onResume()
    {
        Logger.d(TAG, "onResume()")
        super.onResume()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and later the receiver is not exported, so only broadcasts from this
                // app reach it.
                registerReceiver(_receiver, IntentFilter(STOP_SCAN), Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                registerReceiver(_receiver, IntentFilter(STOP_SCAN))
            }
        } catch (e: Exception) {
            Errors.handleException(e)
        }
    }


    override fun onPause()
    {
        Logger.d(TAG, "onPause()")
        super.onPause()
        // Pairs with the registration in onResume
        try {
            // With registration in onResume, a STOP_SCAN broadcast sent while the activity is
            // paused is not received.
            unregisterReceiver(_receiver)
        } catch (e: Exception) {
            Errors.handleException(e)
        }
    }


    override fun onDestroy()
    {
        super.onDestroy()
        // Releases the scanner and camera however the activity ends; after a finish from stopScan
        // this is a second call.
        stopScan(RESULT_OK)
    }


    companion object {
        private const val TAG = "MLKitScannerActivity"
        /**
         * The action a sender broadcasts to end the scan; it must match the IntentFilter built in
         * onResume.
         */
        const val STOP_SCAN = "com.elsarix.extension.scanner.mlkit.stop_scan"
        /**
         * Alpha mask ORed into 0xRRGGBB colours; toInt() is needed because the literal is out of
         * Int range and so typed as Long.
         */
        private const val OPAQUE = 0xFF000000.toInt()
    }

}
