package com.norrilin.acuantcamera.camera

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis

/**
 * The back camera screen base; its host activity is the CameraListener.
 */
abstract class BaseCameraFragment : CameraHostFragment<CameraOptions>(CameraSelector.LENS_FACING_BACK) {
    protected val cameraBinding get() = cameraLayout
    protected val cameraExecutor get() = executor
    protected lateinit var cameraListener: CameraListener

    abstract fun onCameraReady()
    abstract fun setOverlayRotation(rotation: Int)
    abstract fun bindCamera(lensFacing: Int, threshold: Float, rotation: Int)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        cameraListener = context as CameraListener
    }

    override fun onViewReady(rotation: Int) {
        bindCamera(CameraSelector.LENS_FACING_BACK, LUMINANCE_THRESHOLD, rotation)
        onCameraReady()
        setOverlayRotation(rotation * 90)
    }

    protected fun bindImageAnalysis(imageAnalysis: ImageAnalysis) = bind(imageAnalysis)

    private companion object {
        /** Share of full brightness below which a pixel reads as a dark bar. */
        const val LUMINANCE_THRESHOLD = 0.5f
    }
}
