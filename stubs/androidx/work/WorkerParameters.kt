// Stand-in for AndroidX WorkManager (see WorkManager.kt), which no registry here serves.
package androidx.work

import java.util.UUID

/**
 * Holds only id and input; WorkManager's also carries the tags and the run attempt count.
 */
class WorkerParameters(val id: UUID, val inputData: Data)
