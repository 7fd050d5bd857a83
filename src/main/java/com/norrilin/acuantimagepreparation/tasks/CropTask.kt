/*
 * Runs one crop request as a background task. It first crops through the controller and rotates
 * the result when needed. It then writes a JPEG to the cache directory and builds an image
 * carrying crop metadata and scores. Next it writes EXIF fields, including a JSON description of
 * scores and timings, saves the image through the controller and hands it to the listener. A null
 * input image or a crop without a bitmap ends in onError, while write and save failures are thrown
 * as IOException.
 */
package com.norrilin.acuantimagepreparation.tasks

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import com.norrilin.acuantimagepreparation.PreparationController
import com.norrilin.acuantimagepreparation.models.NorrilinImage
import com.norrilin.acuantimagepreparation.models.CroppingData
import com.norrilin.common.tasks.BaseTask
import com.norrilin.common.models.NorrilinError
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

internal class CropTask(private val context: Context,
                        private val croppingData: CroppingData,
                        private val listener: ResultListener) : BaseTask(listener) {

    /**
     * Assigned only once the JPEG is written, so error paths leave it unset.
     */
    private lateinit var image: NorrilinImage

    override fun process() {
        // Uses code -6, the same fallback as a failed crop below, so the code alone does not tell
        // the two apart.
        if (croppingData.image == null) {
            listener.onError(NorrilinError(-6, "Could not crop image"))
            return
        }

        // The first value is the crop result; the second is the cropping time written under
        // cropping "elapsed".
        val (croppedImage, elapsedCropping) = PreparationController.cropDetailed(croppingData)
        croppedImage.bitmap?.let {
            var bitmap = it
            val temp = File(context.cacheDir, UUID.randomUUID().toString() + ".jpg")
            try {
                // Rotates only if Cvml has not already rotated the image and a nonzero angle was
                // asked for; rotating by 90 swaps width and height, with filtering on.
                if (!croppedImage.rotated && croppingData.rotation != 0) {
                    val matrix = Matrix()
                    matrix.postRotate(croppingData.rotation.toFloat())
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                }
                // A false result from compress becomes an IOException, so it takes the same path
                // as a stream failure.
                FileOutputStream(temp).use { fos ->
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) throw IOException("Could not write $temp")
                }
            } catch (e: IOException) {
                // A write failure reaches the listener as an error; no image is built.
                e.printStackTrace()
                throw e
            }

            // Crop metadata is copied from the crop result onto the new image.
            image = NorrilinImage(bitmap, temp.absolutePath)
            image.cropInfo = croppedImage.cropInfo
            image.edgeScore = croppedImage.edgeScore
            image.tiltScore = croppedImage.tiltScore
            image.rotated = croppedImage.rotated

            // Sharpness and glare are measured on the unrotated crop, while moire uses the
            // original uncropped input.
            val sharpness = PreparationController.sharpnessScoreDetailed(croppedImage.bitmap)
            val glare = PreparationController.glareScoreDetailed(croppedImage.bitmap)
            val moire = PreparationController.moireScoreDetailed(croppingData.image)
            // Only these scores go onto the image; moire values and all elapsed times appear only
            // in the JSON.
            image.sharpness = sharpness.first
            image.glare = glare.first

            // Each EXIF step, saveAttributes included, is skipped when exif is null.
            image.exif?.setAttribute(ExifInterface.TAG_SOFTWARE, "Norrilin Android SDK 11.5.2")

            image.exif?.setAttribute(ExifInterface.TAG_MAKE, Build.MANUFACTURER)
            image.exif?.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL)

            // Locale.US keeps the EXIF timestamp in ASCII digits whatever the device locale; both
            // date tags get the same instant.
            val sdf = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
            val sdfDate = Calendar.getInstance().timeInMillis.let {
                sdf.format(Date(it))
            }
            image.exif?.setAttribute(ExifInterface.TAG_DATETIME, sdfDate)
            image.exif?.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, sdfDate)

            // The resulting shape is
            // {"device":{version,capturetype},"cvml":{version,sharpness,glare,cropping,moire}},
            // with an elapsed time under each metric.
            val description = JSONObject()
            val cvml = JSONObject()
            val sharpnessJson = JSONObject()
            val glareJson = JSONObject()
            val moireJson = JSONObject()
            val croppingJson = JSONObject()
            val deviceJson = JSONObject()

            sharpnessJson.put("normalized", image.sharpnessNormalized)
            sharpnessJson.put("elapsed", sharpness.second)

            glareJson.put("normalized", image.glareNormalized)
            glareJson.put("elapsed", glare.second)

            moireJson.put("normalized", moire.first.first)
            moireJson.put("raw", moire.first.second)
            moireJson.put("elapsed", moire.second)

            // "iscropped" is stored as the string "true", not a boolean.
            croppingJson.put("iscropped", "true")
            croppingJson.put("dpi", image.dpi)
            croppingJson.put("idsize", if (image.isId3) "ID3" else "ID1")
            croppingJson.put("elapsed", elapsedCropping)

            cvml.put("version", PreparationController.cvmlVersion())
            cvml.put("sharpness", sharpnessJson)
            cvml.put("glare", glareJson)
            cvml.put("cropping", croppingJson)
            cvml.put("moire", moireJson)

            deviceJson.put("version", "Android " + Build.VERSION.RELEASE)
            deviceJson.put("capturetype", croppingData.captureType)

            description.put("device", deviceJson)
            description.put("cvml", cvml)

            val descriptionString = description.toString()
            image.exif?.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, descriptionString)
            image.exif?.setAttribute(ExifInterface.TAG_USER_COMMENT, "====================================================================================================")
            // EXIF is written before saving, and a failed save throws, so onImageReady fires only
            // after saveImage succeeds.
            image.exif?.saveAttributes()
            if (!PreparationController.saveImage(context, image)) throw IOException("Could not save image")
            listener.onImageReady(image)

        } ?: run {
            // Prefers the crop result's own error and falls back to code -6.
            listener.onError(croppedImage.error ?: NorrilinError(-6, "Could not crop image"))
        }

    }

}
