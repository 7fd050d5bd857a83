/*
 * Gives camera fragments a shared lifecycle. onCreateView reads the options argument, starts a
 * one-thread executor and inflates the camera layout. After layout, onViewReady receives the
 * display rotation, and subclasses call bind to attach CameraX use cases for the lens fixed in the
 * constructor. onDestroyView unbinds them, stops the executor and drops the layout, so options,
 * executor and cameraLayout are only usable in between.
 */
package com.norrilin.acuantcamera.camera

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.fragment.app.Fragment
import com.norrilin.acuantcamera.databinding.CameraLayoutBinding
import java.io.Serializable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * What both camera screens share: options from "options_internal", the camera layout, an
 * executor for the analysis, and the use cases bound to the view's lifecycle.
 */
abstract class CameraHostFragment<O : Serializable>(private val lensFacing: Int) : Fragment() {
    /**
     * Set in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var options: O
    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    protected var cameraLayout: CameraLayoutBinding? = null
    protected lateinit var executor: ExecutorService

    /** Called once the view is ready, with the display's rotation. */
    protected abstract fun onViewReady(rotation: Int)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        options = requireArguments().getSerializable("options_internal") as O
        executor = Executors.newSingleThreadExecutor()
        return CameraLayoutBinding.inflate(inflater, container, false).also { cameraLayout = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Posting runs the call on a later pass of the main thread, after the view is attached;
        // with no display yet the rotation falls back to ROTATION_0, so it is always 0 to 3.
        view.post { onViewReady(view.display?.rotation ?: Surface.ROTATION_0) }
    }

    /**
     * get() blocks until the provider is ready; use cases bound in one call share the camera
     * picked by lensFacing.
     */
    protected fun bind(vararg useCases: UseCase) = ProcessCameraProvider.getInstance(requireContext()).get()
        .bindToLifecycle(viewLifecycleOwner, CameraSelector.Builder().requireLensFacing(lensFacing).build(), *useCases)

    override fun onDestroyView() {
        // Unbinding comes before shutdown so use cases stop feeding the executor's analyzers
        // before it stops taking work.
        ProcessCameraProvider.getInstance(requireContext()).get().unbindAll()
        executor.shutdown()
        cameraLayout = null
        super.onDestroyView()
    }
}
