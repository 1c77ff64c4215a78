/*
 * Builds the library's object graph once per process and hands the same CoreComponent to every
 * later caller. CoreComponent wires together a logger, telemetry and the core service. It gives
 * the service the Default, IO and Main dispatchers, its own Mutex, the system ConnectivityManager
 * and a CapabilitiesHelper.
 */
package com.linkedin.audiencenetwork.core

import android.content.Context
import android.net.ConnectivityManager
import androidx.annotation.VisibleForTesting
import com.linkedin.audiencenetwork.core.internal.CoreServiceImpl
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex

/** The library's start: builds its component once from the app's Context. */
object CoreServiceProvider {
    @Volatile
    var component: CoreComponent? = null
        @VisibleForTesting internal set

    /**
     * The lock and the volatile field together mean two first callers can't build two components,
     * and later calls get the stored one; only the application Context is kept, not the Context
     * passed in.
     */
    @Synchronized
    fun initialize(context: Context): CoreComponent =
        component ?: CoreComponent(context.applicationContext).also { component = it }
}

/** The library's objects, each made once for the app. */
class CoreComponent internal constructor(appContext: Context) {
    private val logger = Logger("CORE_MODULE")
    private val telemetryService = TelemetryService(logger)
    private val coreService: CoreService = CoreServiceImpl(
        appContext,
        logger,
        Dispatchers.Default,
        Dispatchers.IO,
        Dispatchers.Main,
        Mutex(),
        appContext.getSystemService(ConnectivityManager::class.java)!!,
        CapabilitiesHelper(appContext)
    )

    fun coreService(): CoreService = coreService

    fun telemetryService(): TelemetryService? = telemetryService
}
