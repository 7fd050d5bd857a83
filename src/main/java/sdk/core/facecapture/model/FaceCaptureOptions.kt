package sdk.core.facecapture.model

import android.graphics.Color
import java.io.Serializable

/**
 * totalCaptureTime: seconds that a good face is held before the capture.
 */
class FaceCaptureOptions(
    val totalCaptureTime: Int = 2,
    val colorDefault: Int = Color.WHITE,
    val colorError: Int = Color.RED,
    val colorHold: Int = Color.YELLOW,
    val colorCapturing: Int = Color.GREEN
) : Serializable
