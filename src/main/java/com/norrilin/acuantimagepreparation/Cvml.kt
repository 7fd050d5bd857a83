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

    private class Gray(val width: Int, val height: Int, val luma: IntArray)

    /** Where a document lies: its centre, the angle of its long side and its sides' lengths. */
    private class Document(
        val centerX: Double, val centerY: Double, val angle: Double,
        val length: Int, val breadth: Int, val fill: Double
    ) {
        val corners = arrayOf(-1 to -1, 1 to -1, 1 to 1, -1 to 1).map { (a, b) ->
            val u = a * length / 2.0
            val v = b * breadth / 2.0
            Point((centerX + u * cos(angle) - v * sin(angle)).roundToInt(), (centerY + u * sin(angle) + v * cos(angle)).roundToInt())
        }.toTypedArray()
        val rotated = abs(angle) > Math.PI / 4
        val edgeScore = (fill * 100).roundToInt()
        val tiltScore = 100 - (min(abs(Math.toDegrees(angle)) % 90, 90 - abs(Math.toDegrees(angle)) % 90) * 100 / 45).roundToInt()

        fun result(bitmap: Bitmap? = null) = ProcessedImage(bitmap, corners, edgeScore, tiltScore, rotated)
    }

    fun getCvmlVersion() = "1.0.0"

    fun cropDetailed(croppingData: CroppingData?, processingMode: ProcessingMode): Pair<ProcessedImage, Long> = timed {
        val image = croppingData?.image ?: return@timed notFound("an image")
        val document = findDocument(gray(image), if (processingMode == ProcessingMode.Fast) 2 else 1)
            ?: return@timed notFound("a document")
        // Turns the document's long side along the x axis.
        val cropped = Bitmap.createBitmap(document.length, document.breadth, Bitmap.Config.ARGB_8888)
        Canvas(cropped).apply {
            translate(document.length / 2f, document.breadth / 2f)
            rotate(-Math.toDegrees(document.angle).toFloat())
            translate(-document.centerX.toFloat(), -document.centerY.toFloat())
            drawBitmap(image, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
        }
        document.result(cropped)
    }

    fun detect(detectionData: DetectionData): ProcessedImage {
        val image = detectionData.image ?: return notFound("an image")
        return findDocument(gray(image), 1)?.result() ?: notFound("a document")
    }

    /** 0 to 100 from the variance of the Laplacian: the more sharp edges, the higher. */
    fun sharpnessScoreDetailed(bitmap: Bitmap?): Pair<Int, Long> = timed {
        val g = gray(bitmap ?: return@timed 0)
        val w = g.width
        var sum = 0.0
        var squares = 0.0
        var n = 0
        for (y in 1 until g.height - 1) for (x in 1 until w - 1) {
            val i = y * w + x
            val laplacian = 4 * g.luma[i] - g.luma[i - 1] - g.luma[i + 1] - g.luma[i - w] - g.luma[i + w]
            sum += laplacian
            squares += laplacian * laplacian
            n++
        }
        if (n == 0) return@timed 0
        val variance = squares / n - (sum / n) * (sum / n)
        (100 * variance / (variance + 300)).toInt()
    }

    /** 100 without glare, down to 0 when a tenth of the picture is blown out. */
    fun glareScoreDetailed(bitmap: Bitmap?): Pair<Int, Long> = timed {
        val g = gray(bitmap ?: return@timed 0)
        max(0L, 100 - g.luma.count { it >= 250 } * 1000L / g.luma.size).toInt()
    }

    /**
     * Raw: how often the brightness swings up and down, per thousand pixels along the rows and the
     * columns, as a fine regular pattern does; normalized: the same from 0 to 100.
     */
    fun moireScoreDetailed(bitmap: Bitmap?): Pair<Pair<Int, Int>, Long> = timed {
        val g = gray(bitmap ?: return@timed 0 to 0)
        val swings = swings(g.height, g.width) { line, i -> g.luma[line * g.width + i] } +
            swings(g.width, g.height) { line, i -> g.luma[i * g.width + line] }
        val raw = (swings * 1000 / (2L * g.luma.size)).toInt()
        min(100, raw * 100 / 250) to raw
    }

    /**
     * The machine-readable zone: the lowest two or three lines of short dark marks in the bottom
     * half of the picture.
     */
    fun detectMrz(detectionData: DetectionData): ProcessedImage {
        val g = gray(detectionData.image ?: return notFound("an image"))
        val w = g.width
        val dark = otsu(g.luma)
        val left = IntArray(g.height) { w }
        val right = IntArray(g.height)
        val textRow = BooleanArray(g.height) { y ->
            var marks = 0
            var start = -1
            for (x in 0..w) {
                val isDark = x < w && g.luma[y * w + x] <= dark
                if (isDark && start < 0) start = x
                if (!isDark && start >= 0) {
                    if (x - start <= w / 20) {
                        marks++
                        left[y] = min(left[y], start)
                        right[y] = max(right[y], x)
                    }
                    start = -1
                }
            }
            marks >= 8
        }
        val lines = mutableListOf<IntRange>()
        var top = -1
        for (y in 0..g.height) {
            if (y < g.height && textRow[y]) {
                if (top < 0) top = y
            } else if (top >= 0) {
                if (y - top >= 2 && top >= g.height / 2) lines += top until y
                top = -1
            }
        }
        var first = lines.size - 1
        while (first > 0 && lines.size - first < 3 &&
            lines[first].first - lines[first - 1].last <= 2 * (lines[first].last - lines[first].first + 1)) first--
        if (lines.size - first < 2) return notFound("a machine-readable zone")
        val rows = lines[first].first..lines.last().last
        val zone = Rect(rows.minOf { left[it] }, rows.first, rows.maxOf { right[it] }, rows.last + 1)
        return ProcessedImage(cropInfo = corners(zone))
    }

    fun cropMrz(detectionData: DetectionData, processedImage: ProcessedImage): ProcessedImage {
        val image = detectionData.image
        val corners = processedImage.cropInfo
        if (image == null || corners == null) return notFound("a machine-readable zone")
        val zone = Rect(corners.minOf { it.x }, corners.minOf { it.y }, corners.maxOf { it.x }, corners.maxOf { it.y })
        if (!zone.intersect(0, 0, image.width, image.height)) return notFound("a machine-readable zone")
        return ProcessedImage(Bitmap.createBitmap(image, zone.left, zone.top, zone.width(), zone.height()), corners)
    }

    /** Black below Otsu's threshold, white above it. */
    fun threshold(bitmap: Bitmap?): Bitmap {
        val g = gray(requireNotNull(bitmap))
        val dark = otsu(g.luma)
        val pixels = IntArray(g.luma.size) { if (g.luma[it] > dark) Color.WHITE else Color.BLACK }
        return Bitmap.createBitmap(pixels, g.width, g.height, Bitmap.Config.ARGB_8888)
    }

    /** The JPEG written for the image, with its EXIF fields. */
    fun encode(image: NorrilinImage): ByteArray? = File(image.path).takeIf { it.isFile }?.readBytes()

    private fun notFound(what: String) = ProcessedImage(error = NorrilinError(-6, "Could not find $what"))

    private fun corners(r: Rect) =
        arrayOf(Point(r.left, r.top), Point(r.right, r.top), Point(r.right, r.bottom), Point(r.left, r.bottom))

    private inline fun <T> timed(block: () -> T): Pair<T, Long> {
        val start = System.nanoTime()
        val result = block()
        return result to (System.nanoTime() - start) / 1_000_000
    }

    private fun gray(bitmap: Bitmap): Gray {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return Gray(bitmap.width, bitmap.height, IntArray(pixels.size) {
            (Color.red(pixels[it]) * 299 + Color.green(pixels[it]) * 587 + Color.blue(pixels[it]) * 114) / 1000
        })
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
            if (darkCount == 0 || lightCount == 0) continue
            val difference = darkSum / darkCount - (total - darkSum) / lightCount
            val between = darkCount.toDouble() * lightCount * difference * difference
            if (between > best) {
                best = between
                threshold = level
            }
        }
        return threshold
    }

    /** Counts, along each line, the turns between rises and falls of more than 16 levels. */
    private inline fun swings(lines: Int, length: Int, luma: (Int, Int) -> Int): Long {
        var count = 0L
        for (line in 0 until lines) {
            var last = 0
            for (i in 1 until length) {
                val step = luma(line, i) - luma(line, i - 1)
                if (abs(step) <= 16) continue
                if (last != 0 && (step > 0) != (last > 0)) count++
                last = step
            }
        }
        return count
    }

    /**
     * The document is the side of Otsu's threshold that holds fewer of the border's pixels; its
     * long side lies along the principal axis of those pixels. A picture where that side is too
     * small, or fills too little of the rectangle around it, holds no document.
     */
    private fun findDocument(g: Gray, step: Int): Document? {
        val w = g.width
        val h = g.height
        val dark = otsu(g.luma)
        var lightBorder = 0
        for (x in 0 until w) for (y in intArrayOf(0, h - 1)) if (g.luma[y * w + x] > dark) lightBorder++
        for (y in 0 until h) for (x in intArrayOf(0, w - 1)) if (g.luma[y * w + x] > dark) lightBorder++
        val light = lightBorder < w + h
        val xs = mutableListOf<Int>()
        val ys = mutableListOf<Int>()
        for (y in 0 until h step step) for (x in 0 until w step step) {
            if ((g.luma[y * w + x] > dark) == light) {
                xs += x
                ys += y
            }
        }
        if (xs.size < w * h / (step * step * 20)) return null
        val cx = xs.average()
        val cy = ys.average()
        var xx = 0.0
        var yy = 0.0
        var xy = 0.0
        for (i in xs.indices) {
            xx += (xs[i] - cx) * (xs[i] - cx)
            yy += (ys[i] - cy) * (ys[i] - cy)
            xy += (xs[i] - cx) * (ys[i] - cy)
        }
        val angle = 0.5 * atan2(2 * xy, xx - yy)
        val along = xs.indices.map { (xs[it] - cx) * cos(angle) + (ys[it] - cy) * sin(angle) }
        val across = xs.indices.map { (ys[it] - cy) * cos(angle) - (xs[it] - cx) * sin(angle) }
        val length = along.max() - along.min() + step
        val breadth = across.max() - across.min() + step
        val fill = xs.size * step * step / (length * breadth)
        if (fill < 0.6 || fill * length * breadth > 0.95 * w * h) return null
        val middleAlong = (along.max() + along.min()) / 2
        val middleAcross = (across.max() + across.min()) / 2
        return Document(
            cx + middleAlong * cos(angle) - middleAcross * sin(angle),
            cy + middleAlong * sin(angle) + middleAcross * cos(angle),
            angle, length.roundToInt(), breadth.roundToInt(), min(fill, 1.0)
        )
    }
}
