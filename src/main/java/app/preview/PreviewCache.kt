/*
 * Ties a preparation job to its frame file cache; the preparation thread writes width and height
 * while callers read them, hence volatile, and close cancels the job before closing the cache.
 */
package app.preview

class PreviewCache(
    val cache: PreviewFileCache,
    val job: StudioPreviewPreparation.Job,
) {
    @Volatile var width = 0

    @Volatile var height = 0

    fun close() {
        job.cancel()
        cache.close()
    }
}
