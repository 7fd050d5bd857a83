package com.norrilin.acuantfacecapture.camera.guidance

/**
 * Hint that indicates what the user must do.
 */
enum class GuidanceHint {
    Align,
    MoveCloser,
    MoveBack,
    FixRotation,
    KeepSteady,
    /**
     * Hold shows a countdown. Capturing follows once it expires.
     */
    Hold,
    Blink,
    Capturing
}
