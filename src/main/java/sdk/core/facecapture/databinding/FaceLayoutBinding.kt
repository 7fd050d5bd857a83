package sdk.core.facecapture.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.norrilin.acuantfacecapture.overlays.FacialGraphicOverlay
import sdk.core.facecapture.R

class FaceLayoutBinding private constructor(val root: View, val graphicOverlay: FacialGraphicOverlay, val guideImage: ImageView) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FaceLayoutBinding {
            val root = inflater.inflate(R.layout.face_layout, parent, false)
            if (attachToParent) parent?.addView(root)
            return FaceLayoutBinding(root, root.findViewById<FacialGraphicOverlay>(R.id.graphic_overlay)!!, root.findViewById<ImageView>(R.id.guide_image)!!)
        }
    }
}
