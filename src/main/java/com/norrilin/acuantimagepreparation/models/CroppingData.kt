package com.norrilin.acuantimagepreparation.models

import android.graphics.Bitmap

/**
 * The picture to crop, the degrees to turn the crop by, and how it was captured.
 */
class CroppingData(val image: Bitmap?, val rotation: Int = 0, val captureType: String = "")
