/*
 * Calls PreparationController on synthetic pictures: a dark 640 x 480 frame with a light card of a
 * chosen size centred on it, and optionally two rows of dark marks near the card's bottom. crop
 * turns the asynchronous startCrop into a blocking call that returns either the image or the
 * error, while the other tests call the Detailed functions directly. Each test starts with cvml
 * and ozoneMrz granted, and the last test clears the grants to check that each call throws.
 */
package com.norrilin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.exifinterface.media.ExifInterface
import com.norrilin.acuantimagepreparation.PreparationController
import com.norrilin.acuantimagepreparation.models.CroppingData
import com.norrilin.acuantimagepreparation.models.DetectionData
import com.norrilin.acuantimagepreparation.models.NorrilinImage
import com.norrilin.acuantimagepreparation.tasks.ResultListener
import com.norrilin.common.models.NorrilinError
import com.norrilin.common.models.SecureAuthorizations
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PreparationControllerTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so each test starts authorized whatever an earlier test set.
     */
    @Before
    fun authorize() = PreparationController.authorize(SecureAuthorizations(cvml = true, ozoneMrz = true))

    /** A dark picture with a light card of the size given, and with lines of dark marks along its bottom. */
    private fun picture(width: Int = 0, height: Int = 0, mrz: Boolean = false) =
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.rgb(30, 30, 40))
            val paint = Paint().apply { color = Color.rgb(225, 220, 210) }
            // The card is centred on the frame, so for 440 x 277 its left edge is at x 100 and its
            // top at y 101.5, which is the x 100 the detect test expects.
            val left = 320f - width / 2
            val top = 240f - height / 2
            Canvas(this).apply {
                drawRect(left, top, left + width, top + height, paint)
                paint.color = Color.BLACK
                // Each row has 30 marks, 9 px wide on a 13 px pitch and 16 px tall, with rows 24
                // px apart. For the 440 x 277 card they span y 318.5 to 358.5 and x 120 to 506,
                // inside the card.
                if (mrz) for (line in 0..1) for (mark in 0 until 30) {
                    drawRect(left + 20 + mark * 13, top + height - 60 + line * 24, left + 29 + mark * 13, top + height - 44 + line * 24, paint)
                }
            }
        }

    /**
     * The future completes with whichever listener callback fires first. get waits up to 20 s and
     * throws a TimeoutException if neither fires.
     */
    private fun crop(data: CroppingData) = CompletableFuture<Any>().also { result ->
        PreparationController.startCrop(context, data, object : ResultListener {
            override fun onImageReady(norrilinImage: NorrilinImage) { result.complete(norrilinImage) }
            override fun onError(error: NorrilinError) { result.complete(error) }
        })
    }.get(20, TimeUnit.SECONDS)

    @Test
    fun startCropCutsOutTheCardAndSavesItWithItsExif() {
        val image = crop(CroppingData(picture(440, 277, mrz = true), captureType = "AUTO")) as NorrilinImage
        // The crop must match the card's size to within 3 px either way.
        assertEquals(440f, image.bitmap.width.toFloat(), 3f)
        assertEquals(277f, image.bitmap.height.toFloat(), 3f)
        val exif = ExifInterface(image.path)
        assertEquals("Norrilin Android SDK 11.5.2", exif.getAttribute(ExifInterface.TAG_SOFTWARE))
        // The image description must hold JSON whose cvml.cropping.idsize names the card size.
        val cropping = JSONObject(exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION)!!).getJSONObject("cvml").getJSONObject("cropping")
        assertEquals("ID1", cropping.getString("idsize"))
        // The saved file must sit directly in the app's files directory.
        assertTrue(File(context.filesDir, File(image.path).name).isFile)
    }

    @Test
    fun aPortraitCardIsTurnedToLandscape() {
        // The destructuring takes only component1 of the detailed result. A card taller than it is
        // wide must come back flagged as rotated and wider than it is tall.
        val (cropped) = PreparationController.cropDetailed(CroppingData(picture(277, 440)))
        assertTrue(cropped.rotated)
        assertTrue(cropped.bitmap!!.width > cropped.bitmap!!.height)
    }

    @Test
    fun noImageOrNoDocumentIsAnError() {
        // A null bitmap must give error code -6, and a picture with no card must give the "Could
        // not find a document" message.
        assertEquals(-6, (crop(CroppingData(null)) as NorrilinError).code)
        assertEquals("Could not find a document", (crop(CroppingData(picture())) as NorrilinError).message)
    }

    @Test
    fun scoresTellSharpFromBlurredGlareAndStripes() {
        val sharp = picture(440, 277, mrz = true)
        // Shrinking to 80 x 60 and scaling back up by 8 removes fine detail, so the sharpness
        // score must drop.
        val blurred = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(sharp, 80, 60, true), 640, 480, true)
        assertTrue(PreparationController.sharpnessScoreDetailed(sharp).first > PreparationController.sharpnessScoreDetailed(blurred).first)
        // A white disc of radius 90 over the card's centre must lower the glare score.
        val glare = picture(440, 277).apply { Canvas(this).drawCircle(320f, 240f, 90f, Paint().apply { color = Color.WHITE }) }
        assertTrue(PreparationController.glareScoreDetailed(glare).first < PreparationController.glareScoreDetailed(picture(440, 277)).first)
        // White stripes 2 px wide every 4 px across the whole frame must raise the first moire
        // value.
        val stripes = picture().apply { for (x in 0 until 640 step 4) Canvas(this).drawRect(x.toFloat(), 0f, x + 2f, 480f, Paint().apply { color = Color.WHITE }) }
        assertTrue(PreparationController.moireScoreDetailed(stripes).first.first > PreparationController.moireScoreDetailed(picture(440, 277)).first.first)
    }

    @Test
    fun detectFindsTheCardWithoutCroppingIt() {
        // Detection returns corner points but no bitmap, and the leftmost point must sit near the
        // card's left edge at x 100.
        val found = PreparationController.detectDetailed(DetectionData(picture(440, 277)))
        assertNull(found.bitmap)
        assertEquals(100f, found.cropInfo!!.minOf { it.x }.toFloat(), 3f)
    }

    @Test
    fun mrzIsFoundAlongTheBottomAndCutOut() {
        val data = DetectionData(picture(440, 277, mrz = true))
        val zone = PreparationController.detectMrzDetailed(data)
        // The zone must span the mark rows, from about y 318 at the top to about 358 at the
        // bottom.
        assertEquals(318f, zone.cropInfo!!.minOf { it.y }.toFloat(), 2f)
        assertEquals(358f, zone.cropInfo!!.maxOf { it.y }.toFloat(), 2f)
        assertNotNull(PreparationController.cropMrzDetailed(data, zone).bitmap)
        // The same card without marks must give error code -6.
        assertEquals(-6, PreparationController.detectMrzDetailed(DetectionData(picture(440, 277))).error!!.code)
    }

    @Test
    fun thresholdMakesTheCardWhiteAndTheBackgroundBlack() {
        // The centre pixel lies on the card and must turn white, while (5, 5) lies on the
        // background and must turn black.
        val bw = PreparationController.thresholdDetailed(picture(440, 277))
        assertEquals(Color.WHITE, bw.getPixel(320, 240))
        assertEquals(Color.BLACK, bw.getPixel(5, 5))
    }

    @Test
    fun everyCallIsGatedUntilAuthorized() {
        // Default authorizations must make each of the five calls below throw an
        // IllegalStateException.
        PreparationController.authorize(SecureAuthorizations())
        val picture = picture(440, 277)
        listOf<() -> Any>(
            { PreparationController.cropDetailed(CroppingData(picture)) },
            { PreparationController.sharpnessScoreDetailed(picture) },
            { PreparationController.detectDetailed(DetectionData(picture)) },
            { PreparationController.detectMrzDetailed(DetectionData(picture)) },
            { PreparationController.thresholdDetailed(picture) }
        ).forEach { assertThrows(IllegalStateException::class.java) { it() } }
    }
}
