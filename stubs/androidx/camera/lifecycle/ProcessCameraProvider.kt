// Stand-in for CameraX's ProcessCameraProvider (see androidx/camera/core/ImageAnalysis.kt): a
// bound ImageAnalysis gets a frame every 200 ms while its lifecycle owner is at least STARTED,
// until unbindAll or the owner's destruction.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {
    private val clock = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "camera").apply { isDaemon = true } }
    private val bound = ArrayList<ScheduledFuture<*>>()

    /**
     * The selector is ignored and nothing is returned here, unlike CameraX, whose bindToLifecycle
     * picks the camera the selector names and returns a Camera.
     */
    @Synchronized
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: ImageAnalysis) {
        lateinit var task: ScheduledFuture<*>
        task = clock.scheduleWithFixedDelay({
            val state = owner.lifecycle.currentState
            if (state == Lifecycle.State.DESTROYED) task.cancel(false)
            else if (state.isAtLeast(Lifecycle.State.STARTED)) useCases.forEach { it.deliver() }
        }, 200, 200, TimeUnit.MILLISECONDS)
        bound.add(task)
    }

    @Synchronized
    fun unbindAll() {
        bound.forEach { it.cancel(false) }
        bound.clear()
    }

    companion object {
        private val instance by lazy { ProcessCameraProvider() }

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
