// Stand-in for AndroidX WorkManager, which no registry here serves: a small working replacement
// that keeps work in memory while the process lives. It builds the worker class a request names
// with (Context, WorkerParameters), runs doWork on Dispatchers.Default and reports each
// request's state through a flow. Under a unique name, KEEP keeps unfinished earlier work and
// REPLACE cancels it; periodic work runs again after its interval until cancelled; a retry runs
// again after RETRY_BACKOFF_MILLIS.
package androidx.work

import android.content.Context
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class WorkManager private constructor(private val appContext: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val states = ConcurrentHashMap<UUID, MutableStateFlow<WorkInfo?>>()
    private val uniqueWork = HashMap<String, Job>()

    fun enqueueUniqueWork(uniqueWorkName: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) =
        enqueue(uniqueWorkName, policy == ExistingWorkPolicy.KEEP, request)

    fun enqueueUniquePeriodicWork(
        uniqueWorkName: String,
        policy: ExistingPeriodicWorkPolicy,
        request: PeriodicWorkRequest
    ) = enqueue(uniqueWorkName, policy == ExistingPeriodicWorkPolicy.KEEP, request)

    /** The request's state as it changes; null for a request that was never enqueued. */
    fun getWorkInfoByIdFlow(id: UUID): Flow<WorkInfo?> = states[id] ?: MutableStateFlow(null)

    @Synchronized
    fun cancelUniqueWork(uniqueWorkName: String) {
        uniqueWork.remove(uniqueWorkName)?.cancel()
    }

    @Synchronized
    private fun enqueue(uniqueWorkName: String, keep: Boolean, request: WorkRequest) {
        val earlier = uniqueWork[uniqueWorkName]
        if (keep && earlier != null && earlier.isActive) return
        earlier?.cancel()

        val state = MutableStateFlow<WorkInfo?>(WorkInfo(request.id, WorkInfo.State.ENQUEUED))
        states[request.id] = state
        val job = scope.launch {
            while (true) {
                state.value = WorkInfo(request.id, WorkInfo.State.RUNNING)
                val next = try {
                    run(request).state
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    WorkInfo.State.FAILED
                }
                val again = request.workSpec.intervalMillis > 0 || next == WorkInfo.State.ENQUEUED
                if (!again) {
                    state.value = WorkInfo(request.id, next)
                    return@launch
                }
                state.value = WorkInfo(request.id, WorkInfo.State.ENQUEUED)
                // Every retry waits the same RETRY_BACKOFF_MILLIS here, while WorkManager by
                // default grows the backoff exponentially with each retry.
                delay(if (request.workSpec.intervalMillis > 0) request.workSpec.intervalMillis else RETRY_BACKOFF_MILLIS)
            }
        }
        job.invokeOnCompletion { cause ->
            if (cause is CancellationException) state.value = WorkInfo(request.id, WorkInfo.State.CANCELLED)
        }
        uniqueWork[uniqueWorkName] = job
    }

    private suspend fun run(request: WorkRequest): ListenableWorker.Result {
        // Only CoroutineWorker subclasses run here: any other ListenableWorker fails this cast and
        // its run ends FAILED, while WorkManager runs any ListenableWorker.
        val worker = Class.forName(request.workSpec.workerClassName)
            .getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(appContext, WorkerParameters(request.id, request.workSpec.input)) as CoroutineWorker
        return worker.doWork()
    }

    companion object {
        const val RETRY_BACKOFF_MILLIS = 30_000L

        @Volatile
        private var instance: WorkManager? = null

        /** The app's WorkManager: one for each application. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val appContext = context.applicationContext
            // WorkManager keeps one instance for the process; here a different application context
            // builds a fresh manager that knows none of the earlier work.
            return instance?.takeIf { it.appContext === appContext } ?: WorkManager(appContext).also { instance = it }
        }
    }
}
