/*
 * Names the two overlay modes that CaptureFragment's updateState draws.
 */
package com.norrilin.acuantcamera.camera.capture

internal enum class CaptureState {
    Align, Capturing
}
