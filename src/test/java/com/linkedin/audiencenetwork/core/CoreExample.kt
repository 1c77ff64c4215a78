/*
 * Uses the core library end to end the way an app would. It initializes the service and waits for
 * its callback, adds a network callback, fetches a bidder token, round-trips a string through each
 * storage type, and runs a caller-defined worker through the scheduling helper. Nothing is
 * asserted; each step prints its outcome. Initialization must finish before the later steps, and
 * shutdown comes last, polled until isInitialized() turns false.
 */
package com.linkedin.audiencenetwork.core

import android.content.Context
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.os.Looper
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.persistence.DataStorageType
import com.linkedin.audiencenetwork.core.internal.persistence.KeyValueStoreImpl
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.work.CustomizedWorker
import com.linkedin.audiencenetwork.core.work.LinkedInAudienceNetworkWorker
import com.linkedin.audiencenetwork.core.work.LinkedInAudienceNetworkWorker.Companion.scheduleWork
import javax.inject.Provider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The core library as its caller uses it. Run: mvn -B test -Dtest=CoreExample */
@RunWith(RobolectricTestRunner::class)
class CoreExample {
    /** The caller's own work. */
    class HelloWorker(appContext: Context, params: WorkerParameters) : CustomizedWorker<Unit>(appContext, params) {
        /**
         * The printed line is the only evidence that the caller's worker ran through the library's
         * worker class.
         */
        override suspend fun doWork(): ListenableWorker.Result {
            println("HelloWorker ran")
            return ListenableWorker.Result.success()
        }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val service = CoreServiceProvider.initialize(app).coreService()

        var initialized: Boolean? = null
        service.initialize { initialized = it }
        // Robolectric's main looper runs only when idled, so the loop keeps idling it and sleeps
        // to let background initialization advance. There is no timeout, so a callback that never
        // comes hangs here.
        while (initialized == null) {
            shadowOf(Looper.getMainLooper()).idle() // complete arrives on the main thread
            Thread.sleep(10)
        }
        println("initialize: $initialized")

        service.addNetworkCallback(object : NetworkCallback() {
            override fun onAvailable(network: Network) = println("network available: $network")
        })
        println("network callback added")

        println("bidder token: ${runBlocking { service.fetchBidderToken() }}")

        // A second store over the same application; its calls suspend, hence runBlocking.
        val store = KeyValueStoreImpl(app, Dispatchers.IO)
        runBlocking {
            // Each type is written, read back without naming the type, removed, then read again,
            // which should print null.
            for (type in DataStorageType.values()) {
                store.putString("greeting", "hello from $type", type)
                println("$type: read back '${store.getString("greeting")}'")
                store.remove("greeting")
                println("$type: after remove ${store.getString("greeting")}")
            }
        }

        val logger = Logger("EXAMPLE")
        // The request names the library's worker class, and HelloWorker, the type argument, is the
        // caller's work it runs. The result is nullable, hence !!.
        val flow = Provider<WorkManager?> { WorkManager.getInstance(app) }.scheduleWork<HelloWorker>(
            OneTimeWorkRequest.Builder(LinkedInAudienceNetworkWorker::class.java),
            ExistingWorkPolicy.REPLACE,
            logger,
            LiUncaughtExceptionHandler(app, logger)
        )!!
        // Any of these terminal states ends the wait. Emissions may be null, hence the safe call,
        // and withTimeout caps the wait at ten seconds.
        val finished = setOf(WorkInfo.State.SUCCEEDED, WorkInfo.State.FAILED, WorkInfo.State.CANCELLED)
        println("work: ${runBlocking { withTimeout(10_000) { flow.first { it?.state in finished } } }?.state}")

        service.shutdown()
        // shutdown returns before it finishes, so the test polls until the service reports it is
        // no longer initialized.
        while (service.isInitialized()) Thread.sleep(10)
        println("shut down")
    }
}
