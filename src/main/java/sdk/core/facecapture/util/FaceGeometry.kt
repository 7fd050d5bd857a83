package sdk.core.facecapture.util

import android.graphics.Rect
import android.util.Size
import android.view.View
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

object FaceGeometry {
    /**
     * Maps a rect from the analysed image to the coordinates of the view's parent, with the image
     * filling the view from its centre and mirrored as a front camera shows it.
     */
    fun toView(rect: Rect, image: Size, view: View): Rect {
        val scale = max(view.width.toFloat() / image.width, view.height.toFloat() / image.height)
        val dx = (view.width - image.width * scale) / 2
        val dy = (view.height - image.height * scale) / 2
        return Rect(
            (view.right - dx - rect.right * scale).toInt(),
            (view.top + dy + rect.top * scale).toInt(),
            (view.right - dx - rect.left * scale).toInt(),
            (view.top + dy + rect.bottom * scale).toInt()
        )
    }

    /** How far a face moved between two rects: the distance between their centres plus the change in width. */
    fun movement(a: Rect, b: Rect): Float =
        (hypot((a.exactCenterX() - b.exactCenterX()).toDouble(), (a.exactCenterY() - b.exactCenterY()).toDouble()) +
            abs(a.width() - b.width())).toFloat()
}
