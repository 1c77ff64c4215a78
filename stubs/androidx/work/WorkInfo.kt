// Stand-in for AndroidX WorkManager (see WorkManager.kt), which no registry here serves.
package androidx.work

import java.util.UUID

data class WorkInfo(val id: UUID, val state: State) {
    /**
     * Lacks WorkManager's BLOCKED state.
     */
    enum class State { ENQUEUED, RUNNING, SUCCEEDED, FAILED, CANCELLED }
}
