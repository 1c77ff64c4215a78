// Stand-in for AndroidX WorkManager (see WorkManager.kt), which no registry here serves.
package androidx.work

import android.content.Context

/**
 * Drops both arguments; WorkManager's keeps them for getInputData and getId.
 */
abstract class ListenableWorker(appContext: Context, workerParams: WorkerParameters) {
    /** How a run ended, with the state the work takes after it. */
    class Result private constructor(internal val state: WorkInfo.State) {
        companion object {
            @JvmStatic
            fun success() = Result(WorkInfo.State.SUCCEEDED)

            @JvmStatic
            fun failure() = Result(WorkInfo.State.FAILED)

            /** Runs the work again after a backoff. */
            @JvmStatic
            fun retry() = Result(WorkInfo.State.ENQUEUED)
        }
    }
}
