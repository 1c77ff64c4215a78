// Stand-in for AndroidX WorkManager (see WorkManager.kt), which no registry here serves.
package androidx.work

import java.util.UUID
import java.util.concurrent.TimeUnit

/** What the work runs: the worker class by name, its input, and its interval (0: once). */
class WorkSpec(val workerClassName: String, val input: Data, val intervalMillis: Long)

abstract class WorkRequest(val id: UUID, val workSpec: WorkSpec, val tags: Set<String>) {
    abstract class Builder<B : Builder<B, W>, W : WorkRequest>(
        private val workerClass: Class<out ListenableWorker>
    ) {
        private var inputData = Data.EMPTY
        private val tags = LinkedHashSet<String>()

        @Suppress("UNCHECKED_CAST")
        fun setInputData(inputData: Data): B = apply { this.inputData = inputData } as B

        @Suppress("UNCHECKED_CAST")
        fun addTag(tag: String): B = apply { tags.add(tag) } as B

        protected fun workSpec(intervalMillis: Long) = WorkSpec(workerClass.name, inputData, intervalMillis)

        /**
         * Holds only the tags given to addTag; WorkManager's builder also tags each request with
         * the worker class name.
         */
        protected fun tags(): Set<String> = tags.toSet()

        abstract fun build(): W
    }
}

class OneTimeWorkRequest(id: UUID, workSpec: WorkSpec, tags: Set<String>) : WorkRequest(id, workSpec, tags) {
    class Builder(workerClass: Class<out ListenableWorker>) :
        WorkRequest.Builder<Builder, OneTimeWorkRequest>(workerClass) {
        override fun build() = OneTimeWorkRequest(UUID.randomUUID(), workSpec(0), tags())
    }
}

/** Runs again each interval until cancelled; the stand-in sets no lower bound on the interval. */
class PeriodicWorkRequest(id: UUID, workSpec: WorkSpec, tags: Set<String>) : WorkRequest(id, workSpec, tags) {
    class Builder(
        workerClass: Class<out ListenableWorker>,
        repeatInterval: Long,
        repeatIntervalTimeUnit: TimeUnit
    ) : WorkRequest.Builder<Builder, PeriodicWorkRequest>(workerClass) {
        private val intervalMillis = repeatIntervalTimeUnit.toMillis(repeatInterval)

        override fun build() = PeriodicWorkRequest(UUID.randomUUID(), workSpec(intervalMillis), tags())
    }
}
