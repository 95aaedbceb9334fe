package unnamed

import android.content.res.Resources
import android.graphics.drawable.Drawable

// The image a load produced.
interface ImageResource {
    fun convert(resources: Resources): Drawable
}
