/*
 * Turns a runner and its job into a no-argument Boolean check that delegates to
 * StudioPreviewPreparation.cancelled.
 */
package app.preview

class PreparationTask(
    private val runner: StudioPreviewPreparation,
    private val job: StudioPreviewPreparation.Job,
) : () -> Boolean {
    override fun invoke() = StudioPreviewPreparation.cancelled(runner, job)
}
