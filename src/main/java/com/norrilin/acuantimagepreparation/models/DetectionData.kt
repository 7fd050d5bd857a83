/*
 * The picture to search; with a null image, Cvml's detection functions return not-found.
 */
package com.norrilin.acuantimagepreparation.models

import android.graphics.Bitmap

class DetectionData(val image: Bitmap?)
