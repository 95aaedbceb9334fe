package unnamed

import android.graphics.drawable.Drawable
import android.view.View

// The view an image load shows its result on.
interface ImageTarget<T : View> {
    val view: T

    fun getDrawable(): Drawable?
}
