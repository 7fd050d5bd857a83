package com.norrilin.acuantcamera.camera

/**
 * Implemented by the activity that hosts a camera fragment.
 */
interface CameraListener {
    fun onAlignTimeout()
    fun onBarcodeCaptured(barcode: String)
}
