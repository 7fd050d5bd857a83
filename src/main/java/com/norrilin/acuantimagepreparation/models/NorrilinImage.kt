/*
 * A cropped document bitmap with its scores and the JPEG at path, whose EXIF is read once at
 * construction; card format and resolution follow from the bitmap's proportions.
 */
package com.norrilin.acuantimagepreparation.models

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A cropped document and its JPEG at path. Scores run from 0 to 100.
 */
class NorrilinImage(val bitmap: Bitmap, val path: String) {
    /**
     * Null when the file cannot be read.
     */
    val exif: ExifInterface? = try {
        ExifInterface(path)
    } catch (e: IOException) {
        null
    }
    var cropInfo: Array<Point>? = null
    var edgeScore = 0
    var tiltScore = 0
    var rotated = false
    var sharpness = 0
    var glare = 0

    val sharpnessNormalized get() = sharpness / 100f
    val glareNormalized get() = glare / 100f

    /** ID3 (125 x 88 mm) or ID1 (85.6 x 53.98 mm): the closer proportions. */
    val isId3: Boolean
        get() {
            // E.g. 1000 by 700 gives 1.43, nearer ID3's 1.42 than ID1's 1.59.
            val ratio = max(bitmap.width, bitmap.height).toFloat() / min(bitmap.width, bitmap.height)
            return abs(ratio - 125f / 88f) < abs(ratio - 85.6f / 53.98f)
        }

    /**
     * E.g. an ID1 bitmap 1012 px long gives 1012·25.4/85.6, about 300 dpi.
     */
    val dpi: Int
        get() = (max(bitmap.width, bitmap.height) * 25.4f / if (isId3) 125f else 85.6f).roundToInt()

    fun save(context: Context, bytes: ByteArray): Boolean = try {
        // Writes under the same file name into the app's files directory, not to path.
        File(context.filesDir, File(path).name).writeBytes(bytes)
        true
    } catch (e: IOException) {
        false
    }
}
