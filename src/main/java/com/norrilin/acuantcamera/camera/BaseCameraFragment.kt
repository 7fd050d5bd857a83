package com.norrilin.acuantcamera.camera

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.fragment.app.Fragment
import com.norrilin.acuantcamera.databinding.CameraLayoutBinding
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Camera screen base: reads CameraOptions from "options_internal", reports to the host activity,
 * a CameraListener, and binds the camera once its view is ready.
 */
abstract class BaseCameraFragment : Fragment() {
    protected lateinit var options: CameraOptions
    protected var cameraBinding: CameraLayoutBinding? = null
    protected lateinit var cameraListener: CameraListener
    protected lateinit var cameraExecutor: ExecutorService

    private val lensFacing = CameraSelector.LENS_FACING_BACK

    abstract fun onCameraReady()
    abstract fun setOverlayRotation(rotation: Int)
    abstract fun bindCamera(lensFacing: Int, threshold: Float, rotation: Int)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        cameraListener = context as CameraListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        @Suppress("DEPRECATION")
        options = requireArguments().getSerializable("options_internal") as CameraOptions
        cameraExecutor = Executors.newSingleThreadExecutor()
        return CameraLayoutBinding.inflate(inflater, container, false).also { cameraBinding = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.post {
            val rotation = view.display?.rotation ?: Surface.ROTATION_0
            bindCamera(lensFacing, LUMINANCE_THRESHOLD, rotation)
            onCameraReady()
            setOverlayRotation(rotation * 90)
        }
    }

    protected fun bindImageAnalysis(imageAnalysis: ImageAnalysis) {
        ProcessCameraProvider.getInstance(requireContext()).get().bindToLifecycle(
            viewLifecycleOwner, CameraSelector.Builder().requireLensFacing(lensFacing).build(), imageAnalysis
        )
    }

    override fun onDestroyView() {
        ProcessCameraProvider.getInstance(requireContext()).get().unbindAll()
        cameraExecutor.shutdown()
        cameraBinding = null
        super.onDestroyView()
    }

    private companion object {
        /** Share of full brightness below which a frame's pixel reads as a dark bar. */
        const val LUMINANCE_THRESHOLD = 0.5f
    }
}
