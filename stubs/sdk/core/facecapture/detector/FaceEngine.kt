// Stand-in for a face detection engine (none is served). Its simple rule: the face is the
// skin-coloured pixels of the frame (red above green above blue, as a skin tone), its bounds their
// box, its angle the tilt of their long axis from upright, and its eyes open when dark
// pixels stand in the top half of that box.
package sdk.core.facecapture.detector

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import kotlin.math.atan2

class EngineFace(val bounds: Rect, val angle: Float, val eyesOpen: Boolean)

object FaceEngine {
    fun detect(frame: Bitmap): EngineFace? {
        val w = frame.width
        val h = frame.height
        val pixels = IntArray(w * h).also { frame.getPixels(it, 0, w, 0, 0, w, h) }
        val box = Rect(w, h, -1, -1)
        var n = 0L
        var sx = 0.0; var sy = 0.0; var sxx = 0.0; var syy = 0.0; var sxy = 0.0
        for (y in 0 until h) for (x in 0 until w) {
            val c = pixels[y * w + x]
            val r = Color.red(c); val g = Color.green(c); val b = Color.blue(c)
            if (r > 95 && g > 40 && b > 20 && r - g > 15 && g > b) {
                box.union(x, y)
                n++; sx += x; sy += y; sxx += x * x; syy += y * y; sxy += x * y
            }
        }
        if (n < w * h / 200) return null
        box.right++
        box.bottom++
        val mx = sx / n; val my = sy / n
        val axis = Math.toDegrees(0.5 * atan2(2 * (sxy / n - mx * my), sxx / n - mx * mx - (syy / n - my * my)))
        val angle = (if (axis > 0) axis - 90 else axis + 90).toFloat()
        var dark = 0
        for (y in box.top until box.centerY()) for (x in box.left until box.right) {
            val c = pixels[y * w + x]
            if (Color.red(c) + Color.green(c) + Color.blue(c) < 180) dark++
        }
        return EngineFace(box, angle, dark > box.width() * box.height() / 500)
    }
}
