/*
 * Checks that an AnimatableDrawableTarget shows the loaded drawable, runs an Animatable one only
 * between lifecycle start and stop, and clears and stops it when a load fails.
 */
package unnamed

import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnimatableDrawableTargetTest {
    /**
     * A blue ColorDrawable that is also Animatable and only records whether start or stop came
     * last, so isRunning shows what the target did.
     */
    private class Spinner : ColorDrawable(Color.BLUE), Animatable {
        private var running = false

        override fun start() {
            running = true
        }

        override fun stop() {
            running = false
        }

        override fun isRunning() = running
    }

    /**
     * Minimal target drawing into an ImageView, so the test reads the result off view.drawable.
     */
    private class ImageViewTarget(override val view: ImageView) : AnimatableDrawableTarget<ImageView>() {
        override fun setDrawable(drawable: Drawable?) = view.setImageDrawable(drawable)

        override fun getDrawable(): Drawable? = view.drawable
    }

    private val owner =
        object : LifecycleOwner {
            // Reading this lifecycle throws, so the test passes only if the target never asks the
            // owner for it.
            override val lifecycle: Lifecycle get() = error("unused")
        }

    @Test
    fun drawableRunsOnlyWhileTheLifecycleIsStarted() {
        val spinner = Spinner()
        val target = ImageViewTarget(ImageView(RuntimeEnvironment.getApplication()))
        target.onResourceReady(
            object : ImageResource {
                override fun convert(resources: Resources) = spinner
            },
        )
        assertSame(spinner, target.view.drawable)
        // Ready but not yet started: the drawable is shown but must not run.
        assertFalse(spinner.isRunning)
        target.onStart(owner)
        assertTrue(spinner.isRunning)
        target.onStop(owner)
        assertFalse(spinner.isRunning)

        target.onStart(owner)
        // Failing while started must both clear the image and stop the animation.
        target.onLoadFailed(null)
        assertNull(target.view.drawable)
        assertFalse(spinner.isRunning)
    }
}
