// Stand-in for AndroidX WorkManager (see WorkManager.kt), which no registry here serves.
package androidx.work

import android.content.Context

abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) :
    ListenableWorker(appContext, params) {
    abstract suspend fun doWork(): Result
}
