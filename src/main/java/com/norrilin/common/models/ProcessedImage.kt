package com.norrilin.common.models

import android.graphics.Bitmap
import android.graphics.Point

/**
 * A result of the image-processing core. cropInfo holds the four corners of what was found, in
 * the source picture; error is set when nothing was.
 */
class ProcessedImage(
    val bitmap: Bitmap? = null,
    val cropInfo: Array<Point>? = null,
    val edgeScore: Int = 0,
    val tiltScore: Int = 0,
    val rotated: Boolean = false,
    val error: NorrilinError? = null
)
