package unnamed

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Shows the drawable of an [ImageResource] on a view and runs an [Animatable] drawable
 * only while the lifecycle is started. Subclasses implement [setDrawable] and
 * [getDrawable] to reach the drawable of their view.
 */
abstract class AnimatableDrawableTarget<T : View> : ImageTarget<T>, ResourceCallback, DefaultLifecycleObserver {
    /**
     * False until onStart, so a drawable set before then stays stopped.
     */
    var isStarted: Boolean = false

    final override fun onLoadStarted(resource: ImageResource?) {
        applyResult(resource)
    }

    final override fun onResourceReady(resource: ImageResource?) {
        applyResult(resource)
    }

    final override fun onLoadFailed(resource: ImageResource?) {
        applyResult(resource)
    }

    abstract fun setDrawable(drawable: Drawable?)

    abstract override fun getDrawable(): Drawable?

    fun applyResult(resource: ImageResource?) {
        // A null resource gives a null drawable, which clears the view.
        val drawable = resource?.convert(view.resources)
        (getDrawable() as? Animatable)?.stop()
        setDrawable(drawable)
        updateAnimation()
    }

    fun updateAnimation() {
        // Drawables that cannot animate need nothing here.
        val animatable = getDrawable() as? Animatable ?: return
        if (isStarted) {
            animatable.start()
        } else {
            animatable.stop()
        }
    }

    final override fun onStart(owner: LifecycleOwner) {
        isStarted = true
        updateAnimation()
    }

    final override fun onStop(owner: LifecycleOwner) {
        isStarted = false
        updateAnimation()
    }
}
