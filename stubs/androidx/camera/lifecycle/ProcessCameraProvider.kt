// Stand-in for CameraX's ProcessCameraProvider (not served). deliverFrame, not CameraX's, is the
// camera: it hands each frame to the use cases bound to a started lifecycle.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<Pair<LifecycleOwner, UseCase>>()

    /**
     * This stub ignores cameraSelector and returns nothing, unlike CameraX, which opens the camera
     * the selector names and returns that Camera.
     */
    @Synchronized
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        useCases.forEach { bound += lifecycleOwner to it }
    }

    @Synchronized
    fun unbindAll() = bound.clear()

    fun deliverFrame(frame: Bitmap) {
        val active = synchronized(this) {
            bound.removeAll { it.first.lifecycle.currentState == Lifecycle.State.DESTROYED }
            bound.filter { it.first.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }
        }
        active.forEach { it.second.onFrame(frame) }
    }

    companion object {
        private val instance = ProcessCameraProvider()

        fun getInstance(context: Context): Future<ProcessCameraProvider> = CompletableFuture.completedFuture(instance)
    }
}
