package com.norrilin.acuantcamera

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.norrilin.acuantcamera.camera.CameraListener
import com.norrilin.acuantcamera.camera.CameraOptions
import com.norrilin.acuantcamera.camera.capture.CaptureFragment

/**
 * The barcode screen. Start it with CameraOptions under OPTIONS; it ends with RESULT_OK and the
 * text under BARCODE, or with RESULT_CANCELED when no barcode was aligned in time.
 */
class CameraActivity : FragmentActivity(), CameraListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            @Suppress("DEPRECATION")
            val options = intent.getSerializableExtra(OPTIONS) as? CameraOptions ?: CameraOptions()
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, CaptureFragment.newInstance(options))
                .commit()
        }
    }

    override fun onBarcodeCaptured(barcode: String) {
        setResult(RESULT_OK, Intent().putExtra(BARCODE, barcode))
        finish()
    }

    override fun onAlignTimeout() {
        setResult(RESULT_CANCELED)
        finish()
    }

    companion object {
        const val OPTIONS = "options"
        const val BARCODE = "barcode"
    }
}
