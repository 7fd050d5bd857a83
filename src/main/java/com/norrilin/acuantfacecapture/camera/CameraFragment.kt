package com.norrilin.acuantfacecapture.camera

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.norrilin.acuantcamera.databinding.CameraLayoutBinding
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import sdk.core.common.model.SdkError
import sdk.core.facecapture.callback.CaptureResultListener
import sdk.core.facecapture.model.FaceCaptureOptions

/**
 * Front camera base: reads FaceCaptureOptions from "options_internal", reports to the host
 * activity, a CaptureResultListener, and starts the camera once its view is ready.
 */
abstract class CameraFragment : Fragment() {
    protected lateinit var options: FaceCaptureOptions
    protected var cameraContainer: CameraLayoutBinding? = null
    protected var imageAnalysis: ImageAnalysis? = null
    protected lateinit var analysisExecutor: ExecutorService
    protected lateinit var captureCallback: CaptureResultListener
    protected var isCaptureDone = false

    private val imageCapture = ImageCapture.Builder().build()

    abstract fun startCamera(aspectRatio: Int, rotation: Int)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        captureCallback = context as CaptureResultListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        @Suppress("DEPRECATION")
        options = requireArguments().getSerializable("options_internal") as FaceCaptureOptions
        analysisExecutor = Executors.newSingleThreadExecutor()
        return CameraLayoutBinding.inflate(inflater, container, false).also { cameraContainer = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.post { startCamera(AspectRatio.RATIO_4_3, view.display?.rotation ?: Surface.ROTATION_0) }
    }

    protected fun bindUseCase(useCase: ImageAnalysis) {
        imageAnalysis = useCase
        ProcessCameraProvider.getInstance(requireContext()).get().bindToLifecycle(
            viewLifecycleOwner,
            CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_FRONT).build(),
            useCase,
            imageCapture
        )
    }

    /** Saves the camera's current frame as a JPEG in the cache and reports its uri. */
    protected fun captureImage(listener: CaptureResultListener) {
        isCaptureDone = true
        val directory = requireContext().cacheDir
        imageCapture.takePicture(ContextCompat.getMainExecutor(requireContext()), object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                val file = File(directory, "face_${System.currentTimeMillis()}.jpg")
                try {
                    image.use { file.outputStream().use { out -> it.toBitmap().compress(Bitmap.CompressFormat.JPEG, 95, out) } }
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

    override fun onDestroyView() {
        ProcessCameraProvider.getInstance(requireContext()).get().unbindAll()
        analysisExecutor.shutdown()
        cameraContainer = null
        super.onDestroyView()
    }
}
