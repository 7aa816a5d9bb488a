/*
 * Launches the system photo picker for one or several items and turns the returned content URIs
 * into assets. browse starts the picker with one of two request codes. The result reaches
 * onActivityResult, which uses that code to tell single from multiple mode and collects the URIs.
 * It then takes persistable read access for each URI, populates and stores each Asset through the
 * AssetsController's store, and dispatches a select event. Cancellation in either mode dispatches
 * a cancel event instead, and results with other request codes are ignored.
 */
package com.elsarix.extension.camerarollextended.picker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.elsarix.core.ActivityStateListener
import com.elsarix.core.utils.IActivityResultExtensionContext
import com.elsarix.extension.camerarollextended.assets.Asset
import com.elsarix.extension.camerarollextended.assets.AssetStore
import com.elsarix.extension.camerarollextended.assets.AssetsController
import com.elsarix.extension.camerarollextended.events.CameraRollExtendedEvent
import com.elsarix.extension.camerarollextended.utils.Errors
import com.elsarix.extension.camerarollextended.utils.Logger

/**
 * Picks media through the system photo picker,
 * which does not require storage permissions.
 */
class PermissionlessPicker
(
        val extContext: IActivityResultExtensionContext,
        val assetsController: AssetsController
)
    : ActivityStateListener()
{

    // True when the photo picker is available on this device; browse does not check this itself.
    fun isSupported() : Boolean
    {
        return ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(extContext.activity)
    }


    // Returns true once the picker intent has been started, not when media is picked; the
    // selection arrives later through onActivityResult. Any failure while building or starting the
    // intent is passed to Errors and gives false.
    fun browse(options: PermissionlessPickerOptions) : Boolean
    {
        Logger.d(TAG, "browse()");

        try
        {
            val pickVisualMediaRequest = PickVisualMediaRequest.Builder()
                    .setMediaType(options.mediaType)
                    .build()

            // A maximumCount of 1, 0 or below opens the single picker, while 2 or more opens the
            // multiple picker limited to that count; for example, 5 lets the user choose up to
            // five items.
            if (options.maximumCount > 1) {
                val pickMultipleMedia = ActivityResultContracts.PickMultipleVisualMedia(options.maximumCount)
                val intent = pickMultipleMedia.createIntent(extContext.activity, pickVisualMediaRequest)

                extContext.startActivityForResult(intent, RC_PICK_MEDIA_MULTIPLE);

            } else {
                val pickMedia = ActivityResultContracts.PickVisualMedia()

                val intent = pickMedia.createIntent(extContext.activity, pickVisualMediaRequest)

                extContext.startActivityForResult(intent, RC_PICK_MEDIA_SINGLE)

            }


            return true
        }
        catch (e: Exception)
        {
            Errors.handleException(e)
        }
        return false
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?)
    {
        try
        {
            // Stays empty when a single pick returns OK without data, in which case a select event
            // with no assets is still dispatched.
            var uris: MutableList<Uri> = mutableListOf()

            //
            //  Asset picked
            //

            when (requestCode)
            {
                RC_PICK_MEDIA_SINGLE ->
                {
                    if (resultCode != Activity.RESULT_OK)
                    {
                        Logger.d(TAG, "onActivityResult(): CANCELLED")
                        extContext.dispatchEvent("camerarollextended:cancel", "{}")
                        return
                    }
                    Logger.d(TAG, "onActivityResult(): OK")
                    val uri = intent?.data
                    if ( uri != null) {
                        Logger.d(TAG, "onActivityResult(): OK: %s", uri)
                        uris.add(uri)
                    }
                }

                RC_PICK_MEDIA_MULTIPLE ->
                {
                    if (resultCode != Activity.RESULT_OK)
                    {
                        Logger.d(TAG, "onActivityResult(): CANCELLED")
                        extContext.dispatchEvent("camerarollextended:cancel", "{}")
                        return
                    }
                    Logger.d(TAG, "onActivityResult(): OK")
                    // parseResult turns the returned intent into the list of picked URIs,
                    // replacing the empty list created above.
                    uris = ActivityResultContracts.PickMultipleVisualMedia().parseResult(resultCode, intent).toMutableList()
                    Logger.d(TAG, "onActivityResult(): OK: %s", uris)
                }

                // A result for another component sharing the context
                else -> return
            }

            //
            //  Create assets
            //

            val assets = ArrayList<Asset>()

            // Every URI becomes an Asset before any is populated, so the select event lists one
            // entry per picked URI.
            for (uri in uris)
            {
                val asset = Asset()
                asset.uri = uri
                assets.add(asset)

                //
                //  Permissions
                //

                getRequiredPermissions(uri)
            }


            // Each asset is handled in its own try, so a failure is reported and the loop goes on;
            // the failed asset remains in the list sent with the select event.
            for (asset in assets)
            {
                try
                {
                    Asset.populateAssetFromUri(extContext.activity.applicationContext, asset)

                    // Only assets that AssetStore says need a local copy are copied before being
                    // added to the store.
                    if (AssetStore.shouldCopyAssetToApplication(asset))
                    {
                        assetsController.assetStore.copyAssetToApplication(asset)
                    }

                    assetsController.assetStore.addAsset(asset)

                }
                catch (e: Exception)
                {
                    Errors.handleException(e)
                }
            }

            //
            //  Send back responses
            //

            extContext.dispatchEvent(
                    "camerarollextended:select",
                    CameraRollExtendedEvent.formatAssetsForEvent(assets)
            )

        }
        catch (e: Exception)
        {
            Errors.handleException(e)
        }
    }

    // Persists read access to the picked uri
    private fun getRequiredPermissions(originalUri: Uri) {
        // A failure here is only printed, so the URI is still turned into an asset and populated.
        try {
            extContext.activity.contentResolver
                    .takePersistableUriPermission( originalUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        catch (e: Exception) {
            e.printStackTrace();
        }
    }


    companion object {

        private const val TAG = "PermissionlessPicker";

        /**
         * The two codes tell onActivityResult which picker mode produced a result; results
         * carrying any other code are returned from early and left alone.
         */
        private const val RC_PICK_MEDIA_SINGLE = 14432
        private const val RC_PICK_MEDIA_MULTIPLE = 14433
    }
}
