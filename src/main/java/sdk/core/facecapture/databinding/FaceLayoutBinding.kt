/*
 * Holds the face screen's graphic overlay and guide image from the inflated face_layout.
 */
package sdk.core.facecapture.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.norrilin.acuantfacecapture.overlays.FacialGraphicOverlay
import sdk.core.facecapture.R

class FaceLayoutBinding private constructor(val root: View) {
    val graphicOverlay = root.findViewById<FacialGraphicOverlay>(R.id.graphic_overlay)!!
    val guideImage = root.findViewById<ImageView>(R.id.guide_image)!!

    companion object {
        /**
         * Inflates detached so the parent only gives layout params, adding the view when
         * attachToParent is true; a missing id throws NullPointerException.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FaceLayoutBinding(inflater.inflate(R.layout.face_layout, parent, false).also {
                if (attachToParent) parent?.addView(it)
            })
    }
}
