/*
 * Gates image-preparation calls behind two flags and forwards each permitted call to Cvml. Both
 * flags start false, so authorize must run first or every gated call throws IllegalStateException.
 * Cropping, scoring, detection, saving and startCrop need the cvml grant. The MRZ detect, MRZ crop
 * and threshold calls need an ozone or ozoneMrz grant instead. Both flags live in this singleton
 * and are shared by every caller, including CropTask, which calls back into cropDetailed, the
 * score methods and saveImage.
 */
package com.norrilin.acuantimagepreparation

import android.content.Context
import android.graphics.Bitmap
import com.norrilin.acuantimagepreparation.tasks.CropTask
import com.norrilin.acuantimagepreparation.tasks.ResultListener
import com.norrilin.acuantimagepreparation.models.NorrilinImage
import com.norrilin.acuantimagepreparation.models.CroppingData
import com.norrilin.acuantimagepreparation.models.DetectionData
import com.norrilin.common.tasks.BaseTask
import com.norrilin.common.models.Credentials
import com.norrilin.common.models.ProcessedImage
import com.norrilin.common.models.SecureAuthorizations

object PreparationController {

    /**
     * Taken from the cvml grant and checked by every entry point except cvmlVersion and the three
     * ozone-gated calls.
     */
    private var initialized = false
    /**
     * True when either ozone or ozoneMrz is granted.
     */
    private var authorized = false

    /**
     * Each call overwrites both flags, so a later authorization without cvml turns off calls that
     * worked before.
     */
    fun authorize(secureAuthorizations: SecureAuthorizations) {
        initialized = secureAuthorizations.cvml
        authorized = secureAuthorizations.ozone || secureAuthorizations.ozoneMrz
    }

    /**
     * Not gated, so it works before authorize.
     */
    fun cvmlVersion(): String {
        return Cvml.getCvmlVersion()
    }

    fun cropDetailed(croppingData: CroppingData?): Pair<ProcessedImage, Long> {
        if (!initialized) {
            throw IllegalStateException("Controller not initialized")
        }

        // The processing mode comes from the Credentials singleton at call time; the second value
        // is what CropTask records as cropping elapsed time.
        return Cvml.cropDetailed(croppingData, Credentials.instance.authorizations.processingMode)
    }

    fun startCrop(context: Context, croppingData: CroppingData, listener: ResultListener): BaseTask {
        if (!initialized) {
            throw IllegalStateException("Controller not initialized")
        }
        val task = CropTask(context, croppingData, listener)
        task.execute()
        return task
    }

    fun saveImage(context: Context, norrilinImage: NorrilinImage): Boolean {
        if (!initialized) {
            throw IllegalStateException("Controller not initialized")
        }
        // A null encoding skips the save and yields false; otherwise the result is whatever save
        // reports.
        return Cvml.encode(norrilinImage)?.let {
            norrilinImage.save(context, it)
        } ?: false
    }

    fun sharpnessScoreDetailed(bitmap: Bitmap?): Pair<Int, Long> {
        if (!initialized) {
            throw IllegalStateException("Controller not initialized")
        }
        return Cvml.sharpnessScoreDetailed(bitmap)
    }

    fun glareScoreDetailed(bitmap: Bitmap?): Pair<Int, Long> {
        if (!initialized) {
            throw IllegalStateException("Controller not initialized")
        }
        return Cvml.glareScoreDetailed(bitmap)
    }

    /**
     * The inner pair holds normalized and raw moire values, in that order, as CropTask reads them.
     */
    fun moireScoreDetailed(bitmap: Bitmap?): Pair<Pair<Int, Int>, Long> {
        if (!initialized) {
            throw IllegalStateException("Controller not initialized")
        }
        return Cvml.moireScoreDetailed(bitmap)
    }

    fun detectDetailed(detectionData: DetectionData): ProcessedImage {
        if (!initialized) {
            throw IllegalStateException("Controller not initialized")
        }
        return Cvml.detect(detectionData)
    }

    fun detectMrzDetailed(detectionData: DetectionData): ProcessedImage {
        // Only the ozone flag is checked here, so this and the next two calls work without the
        // cvml grant.
        if (!authorized) {
            throw IllegalStateException("Not authorized for Ozone")
        }
        return Cvml.detectMrz(detectionData)
    }

    fun cropMrzDetailed(detectionData: DetectionData, processedImage: ProcessedImage): ProcessedImage {
        if (!authorized) {
            throw IllegalStateException("Not authorized for Ozone")
        }
        return Cvml.cropMrz(detectionData, processedImage)
    }

    fun thresholdDetailed(bitmap: Bitmap?): Bitmap {
        if (!authorized) {
            throw IllegalStateException("Not authorized for Ozone")
        }
        return Cvml.threshold(bitmap)
    }


}
