package unnamed

// Told by the image loader when a load starts, succeeds or fails.
interface ResourceCallback {
    fun onLoadStarted(resource: ImageResource?)

    fun onResourceReady(resource: ImageResource?)

    fun onLoadFailed(resource: ImageResource?)
}
