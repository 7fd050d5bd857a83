/*
 * Base for front-camera face screens: when the view is ready it asks the subclass to start the
 * camera at 4:3, and the subclass passes its analysis use case to bindUseCase, which binds it with
 * one shared still-capture use case. captureImage takes a still through that use case, writes it
 * as a JPEG to the cache and reports the file uri or an error to the listener. The host activity
 * must implement CaptureResultListener, or onAttach throws ClassCastException.
 */
package com.norrilin.acuantfacecapture.camera

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.core.content.ContextCompat
import com.norrilin.acuantcamera.camera.CameraHostFragment
import java.io.File
import java.io.IOException
import sdk.core.common.model.SdkError
import sdk.core.facecapture.callback.CaptureResultListener
import sdk.core.facecapture.model.FaceCaptureOptions

/**
 * The front camera screen base; its host activity is the CaptureResultListener.
 */
abstract class CameraFragment : CameraHostFragment<FaceCaptureOptions>(CameraSelector.LENS_FACING_FRONT) {
    protected val cameraContainer get() = cameraLayout
    protected val analysisExecutor get() = executor
    protected var imageAnalysis: ImageAnalysis? = null
    protected lateinit var captureCallback: CaptureResultListener
    /**
     * Raised as soon as a capture is requested and not cleared in this class, whether the capture
     * succeeds or fails.
     */
    protected var isCaptureDone = false

    /**
     * Built once per fragment and bound next to each analysis use case, so stills come from the
     * same camera session.
     */
    private val imageCapture = ImageCapture.Builder().build()

    abstract fun startCamera(aspectRatio: Int, rotation: Int)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        captureCallback = context as CaptureResultListener
    }

    override fun onViewReady(rotation: Int) = startCamera(AspectRatio.RATIO_4_3, rotation)

    protected fun bindUseCase(useCase: ImageAnalysis) {
        imageAnalysis = useCase
        bind(useCase, imageCapture)
    }

    /** Saves the camera's current frame as a JPEG in the cache and reports its uri. */
    protected fun captureImage(listener: CaptureResultListener) {
        isCaptureDone = true
        val directory = requireContext().cacheDir
        // The main executor makes both callbacks, and so the listener, run on the main thread.
        imageCapture.takePicture(ContextCompat.getMainExecutor(requireContext()), object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                // A millisecond timestamp gives each capture its own file unless two land in the
                // same millisecond.
                val file = File(directory, "face_${System.currentTimeMillis()}.jpg")
                try {
                    // A false from compress becomes IOException so encoding and write failures
                    // share the error path; use closes the ImageProxy either way.
                    image.use { file.outputStream().use { out -> if (!it.toBitmap().compress(Bitmap.CompressFormat.JPEG, 95, out)) throw IOException() } }
                    listener.onSuccess(Uri.fromFile(file).toString())
                } catch (e: IOException) {
                    listener.onError(SdkError(-1, "Could not save the captured image", e.toString()))
                }
            }

            override fun onError(exception: ImageCaptureException) {
                listener.onError(SdkError(-1, "Could not capture an image", exception.toString()))
            }
        })
    }
}
