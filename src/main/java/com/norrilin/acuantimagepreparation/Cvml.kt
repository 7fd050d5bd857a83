/*
 * Finds and crops an ID document, scores a picture's sharpness, glare and moiré, and finds and
 * cuts out the machine-readable zone, all from greyscale values made by luma. The document and
 * zone searches both split pixels at Otsu's threshold; findDocument fits a rotated rectangle that
 * cropDetailed and detect turn into a ProcessedImage. detectMrz returns only corners, which
 * cropMrz takes back with the same picture to cut the zone. The Detailed functions also return
 * milliseconds taken; failures come back as a ProcessedImage with error code -6.
 */
package com.norrilin.acuantimagepreparation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import com.norrilin.acuantimagepreparation.models.CroppingData
import com.norrilin.acuantimagepreparation.models.DetectionData
import com.norrilin.acuantimagepreparation.models.NorrilinImage
import com.norrilin.common.models.NorrilinError
import com.norrilin.common.models.ProcessedImage
import com.norrilin.common.models.ProcessingMode
import java.io.File
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The image-processing core, on the pixels of android.graphics.Bitmap.
 */
internal object Cvml {

    /**
     * A rectangle given by its centre, the angle of its long side in radians, its size in pixels
     * and the share of it the document fills.
     */
    private class Document(val x: Double, val y: Double, val angle: Double, val length: Int, val breadth: Int, val fill: Double) {
        /**
         * Each sign pair scales half the length and breadth, is rotated by angle and moved to the
         * centre; at angle 0, with y down, the order is top-left, top-right, bottom-right,
         * bottom-left.
         */
        val corners = arrayOf(-1 to -1, 1 to -1, 1 to 1, -1 to 1).map { (a, b) ->
            val u = a * length / 2.0
            val v = b * breadth / 2.0
            Point((x + u * cos(angle) - v * sin(angle)).roundToInt(), (y + u * sin(angle) + v * cos(angle)).roundToInt())
        }.toTypedArray()
        /**
         * angle is half an atan2, so degrees lies in 0 to 90; 10 and 80 degrees both give tilt 78,
         * and over 45 sets rotated, the long side nearer the vertical.
         */
        val degrees = abs(Math.toDegrees(angle))

        /** Tilt: 100 straight, 0 at 45 degrees. */
        fun result(bitmap: Bitmap? = null) =
            ProcessedImage(bitmap, corners, (fill * 100).roundToInt(), (100 - min(degrees, 90 - degrees) * 100 / 45).roundToInt(), degrees > 45)
    }

    fun getCvmlVersion() = "1.0.0"

    /**
     * Fast samples a quarter of the pixels; a null croppingData or image still returns the
     * not-found result with its time.
     */
    fun cropDetailed(croppingData: CroppingData?, processingMode: ProcessingMode): Pair<ProcessedImage, Long> = timed {
        val image = croppingData?.image ?: return@timed notFound("an image")
        val document = findDocument(image, if (processingMode == ProcessingMode.Fast) 2 else 1) ?: return@timed notFound("a document")
        // Turns the document's long side along the x axis.
        val cropped = Bitmap.createBitmap(document.length, document.breadth, Bitmap.Config.ARGB_8888)
        // Transforms act on the drawing in reverse: the document's centre goes to the origin,
        // turns by minus its angle, then moves to the middle of the length-by-breadth output,
        // which cuts off the rest.
        Canvas(cropped).apply {
            translate(document.length / 2f, document.breadth / 2f)
            rotate(-Math.toDegrees(document.angle).toFloat())
            translate(-document.x.toFloat(), -document.y.toFloat())
            drawBitmap(image, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
        }
        document.result(cropped)
    }

    fun detect(detectionData: DetectionData): ProcessedImage {
        val image = detectionData.image ?: return notFound("an image")
        // Full-resolution search returning corners and scores without a bitmap.
        return findDocument(image, 1)?.result() ?: notFound("a document")
    }

    /** 0 to 100 from the variance of the Laplacian: the more sharp edges, the higher. */
    fun sharpnessScoreDetailed(bitmap: Bitmap?): Pair<Int, Long> = timed {
        val luma = luma(bitmap ?: return@timed 0)
        val w = bitmap.width
        var sum = 0.0
        var squares = 0.0
        var n = 0
        // Interior pixels only, so each has four neighbours; pictures under three pixels wide or
        // tall leave n at 0 and score 0.
        for (y in 1 until bitmap.height - 1) for (x in 1 until w - 1) {
            val i = y * w + x
            val laplacian = 4 * luma[i] - luma[i - 1] - luma[i + 1] - luma[i - w] - luma[i + w]
            sum += laplacian
            squares += laplacian * laplacian
            n++
        }
        // Mean of squares minus squared mean; the score is 100·v/(v+300), so v 300 gives 50, v 900
        // gives 75, and truncation keeps it below 100.
        val variance = if (n == 0) 0.0 else squares / n - (sum / n) * (sum / n)
        (100 * variance / (variance + 300)).toInt()
    }

    /** 100 without glare, down to 0 when a tenth of the picture is blown out. */
    fun glareScoreDetailed(bitmap: Bitmap?): Pair<Int, Long> = timed {
        val luma = luma(bitmap ?: return@timed 0)
        // Per mille of pixels at luma 250 or more, taken from 100 and floored at 0: 5% blown out
        // gives 50.
        max(0L, 100 - luma.count { it >= 250 } * 1000L / luma.size).toInt()
    }

    /**
     * Raw: the turns between rises and falls of brightness per thousand pixels, along the rows and
     * the columns, as a fine regular pattern makes many; normalized: the same from 0 to 100.
     */
    fun moireScoreDetailed(bitmap: Bitmap?): Pair<Pair<Int, Int>, Long> = timed {
        val luma = luma(bitmap ?: return@timed 0 to 0)
        val w = bitmap.width
        var turns = 0L
        // Rows first, then columns; at maps a line and a position to the luma index.
        for ((lines, length, at) in listOf(
            Triple(bitmap.height, w) { line: Int, i: Int -> luma[line * w + i] },
            Triple(w, bitmap.height) { line: Int, i: Int -> luma[i * w + line] }
        )) for (line in 0 until lines) {
            var last = 0
            for (i in 1 until length) {
                val step = at(line, i) - at(line, i - 1)
                // Steps of 16 or less are skipped without resetting last, so a turn is still seen
                // across flat stretches.
                if (abs(step) <= 16) continue
                if (last != 0 && (step > 0) != (last > 0)) turns++
                last = step
            }
        }
        // Two passes over every pixel, so turns·500/size is turns per thousand pixels per pass;
        // normalised is raw·100/250 capped at 100, so raw 125 gives 50.
        val raw = (turns * 500 / luma.size).toInt()
        min(100, raw * 100 / 250) to raw
    }

    /** The machine-readable zone: the lowest two or three lines of short dark marks in the picture's bottom half. */
    fun detectMrz(detectionData: DetectionData): ProcessedImage {
        val image = detectionData.image ?: return notFound("an image")
        val luma = luma(image)
        val w = image.width
        val dark = otsu(luma)
        // Per row, the leftmost start and rightmost exclusive end of its marks; rows without marks
        // keep w and 0.
        val left = IntArray(image.height) { w }
        val right = IntArray(image.height)
        val lines = mutableListOf<IntRange>()
        var top = -1
        // One extra empty row closes a run of mark rows that reaches the bottom.
        for (y in 0..image.height) {
            var marks = 0
            var start = -1
            // x runs one past the last column, read as light, so a dark run touching the right
            // edge still ends.
            if (y < image.height) for (x in 0..w) {
                val isDark = x < w && luma[y * w + x] <= dark
                if (isDark && start < 0) start = x
                if (!isDark && start >= 0) {
                    // A mark is a dark run at most a twentieth of the width: 50 px at 1000 px
                    // wide.
                    if (x - start <= w / 20) {
                        marks++
                        left[y] = min(left[y], start)
                        right[y] = max(right[y], x)
                    }
                    start = -1
                }
            }
            if (marks >= 8) {
                if (top < 0) top = y
            } else if (top >= 0) {
                // A run of rows with eight or more marks becomes a line if it spans two rows or
                // more and starts in the lower half.
                if (y - top >= 2 && top >= image.height / 2) lines += top until y
                top = -1
            }
        }
        // Walking up from the lowest line, earlier lines join while fewer than three are taken and
        // the gap is at most twice the current line's height. With no lines first is -1, with one
        // it is 0; both fall short of two.
        var first = lines.size - 1
        while (first > 0 && lines.size - first < 3 && lines[first].first - lines[first - 1].last <= 2 * lines[first].count()) first--
        if (lines.size - first < 2) return notFound("a machine-readable zone")
        val rows = lines[first].first..lines.last().last
        // right[] holds exclusive ends and bottom is one past the last row, so the Rect is
        // end-exclusive; gap rows' w and 0 leave min and max unchanged.
        val zone = Rect(rows.minOf { left[it] }, rows.first, rows.maxOf { right[it] }, rows.last + 1)
        return ProcessedImage(cropInfo = arrayOf(Point(zone.left, zone.top), Point(zone.right, zone.top), Point(zone.right, zone.bottom), Point(zone.left, zone.bottom)))
    }

    fun cropMrz(detectionData: DetectionData, processedImage: ProcessedImage): ProcessedImage {
        val image = detectionData.image
        val corners = processedImage.cropInfo
        val zone = corners?.let { Rect(it.minOf { p -> p.x }, it.minOf { p -> p.y }, it.maxOf { p -> p.x }, it.maxOf { p -> p.y }) }
        // intersect clips zone to the picture in place and is false when nothing of it lies
        // inside.
        if (image == null || zone == null || !zone.intersect(0, 0, image.width, image.height)) return notFound("a machine-readable zone")
        return ProcessedImage(Bitmap.createBitmap(image, zone.left, zone.top, zone.width(), zone.height()), corners)
    }

    /** Black at or below Otsu's threshold, white above it. */
    fun threshold(bitmap: Bitmap?): Bitmap {
        // A null bitmap throws IllegalArgumentException rather than returning an error.
        val luma = luma(requireNotNull(bitmap))
        val dark = otsu(luma)
        return Bitmap.createBitmap(IntArray(luma.size) { if (luma[it] > dark) Color.WHITE else Color.BLACK }, bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Null when no regular file is at path.
     */
    fun encode(image: NorrilinImage): ByteArray? = File(image.path).takeIf { it.isFile }?.readBytes()

    private fun notFound(what: String) = ProcessedImage(error = NorrilinError(-6, "Could not find $what"))

    /**
     * Whole milliseconds; an early return@timed is timed as well.
     */
    private inline fun <T> timed(block: () -> T): Pair<T, Long> {
        val start = System.nanoTime()
        return block() to (System.nanoTime() - start) / 1_000_000
    }

    private fun luma(bitmap: Bitmap): IntArray {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Integer weights keep values within 0 to 255: pure red gives 76, white 255.
        return IntArray(pixels.size) { (Color.red(pixels[it]) * 299 + Color.green(pixels[it]) * 587 + Color.blue(pixels[it]) * 114) / 1000 }
    }

    /** Otsu's threshold: the level at or below which pixels are dark. */
    private fun otsu(luma: IntArray): Int {
        val histogram = IntArray(256)
        luma.forEach { histogram[it]++ }
        val total = luma.sumOf { it.toDouble() }
        var darkSum = 0.0
        var darkCount = 0
        var best = 0.0
        var threshold = 0
        for (level in 0..255) {
            darkCount += histogram[level]
            darkSum += level.toDouble() * histogram[level]
            val lightCount = luma.size - darkCount
            // Levels leaving a class empty are skipped, so a single-grey picture returns 0.
            if (darkCount == 0 || lightCount == 0) continue
            val difference = darkSum / darkCount - (total - darkSum) / lightCount
            // Between-class variance times the squared pixel count, which leaves its maximum in
            // place; strict > keeps the lowest tied level.
            val between = darkCount.toDouble() * lightCount * difference * difference
            if (between > best) {
                best = between
                threshold = level
            }
        }
        return threshold
    }

    /**
     * The document is the side of Otsu's threshold that holds fewer of the border's pixels, its
     * long side along their principal axis; none where that side is small or fills too little of
     * the rectangle around it.
     */
    private fun findDocument(image: Bitmap, step: Int): Document? {
        val luma = luma(image)
        val w = image.width
        val h = image.height
        val dark = otsu(luma)
        // Top and bottom rows plus left and right columns; corners appear twice.
        val border = (0 until w).flatMap { listOf(it, (h - 1) * w + it) } + (0 until h).flatMap { listOf(it * w, it * w + w - 1) }
        // True when under half the border is light: the document is then the light side, and
        // otherwise the dark one.
        val light = border.count { luma[it] > dark } * 2 < border.size
        val xs = mutableListOf<Int>()
        val ys = mutableListOf<Int>()
        for (y in 0 until h step step) for (x in 0 until w step step) {
            if ((luma[y * w + x] > dark) == light) {
                xs += x
                ys += y
            }
        }
        // At least 5% of sampled points must be document: a 1000 by 600 picture at step 1 needs
        // 30000.
        if (xs.size < w * h / (step * step * 20)) return null
        val cx = xs.average()
        val cy = ys.average()
        // The principal axis from second moments: half the atan2 of twice the covariance over the
        // difference of the variances.
        val angle = 0.5 * atan2(2 * xs.indices.sumOf { (xs[it] - cx) * (ys[it] - cy) },
            xs.sumOf { (it - cx) * (it - cx) } - ys.sumOf { (it - cy) * (it - cy) })
        val along = xs.indices.map { (xs[it] - cx) * cos(angle) + (ys[it] - cy) * sin(angle) }.let { it.min()..it.max() }
        val across = xs.indices.map { (ys[it] - cy) * cos(angle) - (xs[it] - cx) * sin(angle) }.let { it.min()..it.max() }
        // step counts the last sample's cell: samples 0 to 98 at step 2 give length 100.
        val length = along.endInclusive - along.start + step
        val breadth = across.endInclusive - across.start + step
        // Each sample stands for step² pixels; fill is capped at 1 when passed on.
        val fill = xs.size * step * step / (length * breadth)
        if (fill < 0.6 || length * breadth > 0.95 * w * h) return null
        // The rectangle's centre in the rotated frame, mapped back to picture coordinates; it can
        // differ from the centroid.
        val middleAlong = (along.start + along.endInclusive) / 2
        val middleAcross = (across.start + across.endInclusive) / 2
        return Document(
            cx + middleAlong * cos(angle) - middleAcross * sin(angle), cy + middleAlong * sin(angle) + middleAcross * cos(angle),
            angle, length.roundToInt(), breadth.roundToInt(), min(fill, 1.0)
        )
    }
}
