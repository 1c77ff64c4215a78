/*
 * Tests the helpers that schedule and cancel work through the library's own worker class, which
 * runs a caller-chosen worker given as the type argument. GreetingWorker records its runs and
 * input in companion fields that are reset before each test. OtherWorker is a plain
 * CoroutineWorker that the helpers and the factory must refuse. Tests wait on the WorkInfo flow
 * that scheduleWork returns, which is null when nothing was enqueued.
 */
package com.linkedin.audiencenetwork.core.work

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.work.LinkedInAudienceNetworkWorker.Companion.cancelWork
import com.linkedin.audiencenetwork.core.work.LinkedInAudienceNetworkWorker.Companion.scheduleWork
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Provider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A caller's worker: counts its runs and keeps the greeting it was given. */
class GreetingWorker(appContext: Context, private val params: WorkerParameters) :
    CustomizedWorker<Unit>(appContext, params) {
    /**
     * The greeting comes from the input data given to scheduleWork, and every execution adds one
     * to runs, which the periodic test counts.
     */
    override suspend fun doWork(): ListenableWorker.Result {
        greeting = params.inputData.getString("greeting")
        runs.incrementAndGet()
        return ListenableWorker.Result.success()
    }

    companion object {
        /**
         * Companion fields because WorkManager, not the test, builds the worker. AtomicInteger
         * because runs happen on worker threads.
         */
        val runs = AtomicInteger()
        var greeting: String? = null
    }
}

/** A worker the factory can't build. */
abstract class AbstractWorker(appContext: Context, params: WorkerParameters) :
    CustomizedWorker<Unit>(appContext, params)

/**
 * Extends CoroutineWorker directly rather than CustomizedWorker, which the refusal tests rely on.
 */
class OtherWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        runs.incrementAndGet()
        return Result.success()
    }

    companion object {
        val runs = AtomicInteger()
    }
}

@RunWith(RobolectricTestRunner::class)
class WorkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val logger = Logger("TEST_MODULE")
    private val exceptionHandler = LiUncaughtExceptionHandler(app, logger)
    /**
     * Typed to a nullable WorkManager to match scheduleWork's receiver; the last test uses a
     * provider that returns null.
     */
    private val provider = Provider<WorkManager?> { WorkManager.getInstance(app) }

    @Before
    fun resetWorker() {
        GreetingWorker.runs.set(0)
        GreetingWorker.greeting = null
    }

    /**
     * Blocks for up to ten seconds for the first emission in the given state. A timeout throws and
     * fails the test.
     */
    private fun Flow<WorkInfo?>.await(state: WorkInfo.State) = runBlocking {
        withTimeout(10_000) { first { it?.state == state } }
    }

    /**
     * Defaults to the library's worker class; tests pass another class to check the refusal.
     */
    private fun oneTime(workerClass: Class<out ListenableWorker> = LinkedInAudienceNetworkWorker::class.java) =
        OneTimeWorkRequest.Builder(workerClass)

    @Test
    fun oneTimeWorkRunsTheCallersWorkerWithItsInput() {
        // The input is given as a Data.Builder, and the worker must see its greeting.
        val flow = provider.scheduleWork<GreetingWorker>(
            oneTime(), ExistingWorkPolicy.REPLACE, logger, exceptionHandler, Data.Builder().putString("greeting", "hello")
        )!!

        flow.await(WorkInfo.State.SUCCEEDED)
        assertEquals(1, GreetingWorker.runs.get())
        assertEquals("hello", GreetingWorker.greeting)
    }

    @Test
    fun periodicWorkRunsAgainUntilCancelled() {
        val request = PeriodicWorkRequest.Builder(LinkedInAudienceNetworkWorker::class.java, 50, TimeUnit.MILLISECONDS)
        val flow = provider.scheduleWork<GreetingWorker>(request, ExistingPeriodicWorkPolicy.KEEP, logger, exceptionHandler)!!
        val started = System.currentTimeMillis()
        // Waits for at least two runs, polling every 10 ms with a ten-second limit, which proves
        // the work repeats.
        while (GreetingWorker.runs.get() < 2) {
            assertTrue("timed out", System.currentTimeMillis() - started < 10_000)
            Thread.sleep(10)
        }

        // Cancels the work queued for GreetingWorker through the library's worker.
        provider.cancelWork<GreetingWorker>(logger)
        flow.await(WorkInfo.State.CANCELLED)
        val runs = GreetingWorker.runs.get()
        Thread.sleep(200)
        // The count taken after CANCELLED must still hold 200 ms later, so no run happens after
        // cancellation.
        assertEquals(runs, GreetingWorker.runs.get())
    }

    @Test
    fun aWorkerTheFactoryCannotBuildFails() {
        // AbstractWorker cannot be instantiated, so the library worker's run ends FAILED instead
        // of hanging.
        val flow = provider.scheduleWork<AbstractWorker>(oneTime(), ExistingWorkPolicy.REPLACE, logger, exceptionHandler)!!
        flow.await(WorkInfo.State.FAILED)

        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY)
        // createWorker returns null for this class name and for OtherWorker, which is not a
        // CustomizedWorker.
        assertNull(LiWorkerFactory.createWorker(app, "com.example.Missing", params))
        assertNull(LiWorkerFactory.createWorker(app, OtherWorker::class.java.name, params))
    }

    @Test
    fun aRequestForAnotherWorkerIsReportedAndNotEnqueued() {
        // A request built for another worker class gets null back and is not enqueued.
        assertNull(provider.scheduleWork<GreetingWorker>(oneTime(OtherWorker::class.java), ExistingWorkPolicy.REPLACE, logger, exceptionHandler))

        // Once the app is flagged debuggable, the same rejection becomes an IllegalStateException.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertThrows(IllegalStateException::class.java) {
            provider.scheduleWork<GreetingWorker>(oneTime(OtherWorker::class.java), ExistingWorkPolicy.REPLACE, logger, exceptionHandler)
        }
        // Long enough that a wrongly enqueued OtherWorker would have run and counted.
        Thread.sleep(200)
        assertEquals(0, OtherWorker.runs.get())
    }

    @Test
    fun withoutWorkManagerNothingIsScheduled() {
        // With no WorkManager available, scheduleWork schedules nothing and returns null.
        val none = Provider<WorkManager?> { null }
        assertNull(none.scheduleWork<GreetingWorker>(oneTime(), ExistingWorkPolicy.REPLACE, logger, exceptionHandler))
    }
}
