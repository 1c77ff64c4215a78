/*
 * Implements the core service: it records whether initialization has run, shares one platform
 * network callback among any number of NetworkCallback users, keeps app component callbacks until
 * shutdown, and produces bidder tokens. initialize and shutdown each launch a coroutine on the
 * default context and take the injected mutex, so their state changes never interleave with each
 * other. Network events reach a single callback built in registerNetworkCallback, which relays
 * each one to a snapshot of networkCallbackUsers. Initializing or adding the first user tries to
 * register that callback, and removing the last user or shutting down unregisters it.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

import androidx.annotation.RequiresApi

import com.linkedin.audiencenetwork.core.CapabilitiesHelper
import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.internal.data.BidderTokenProvider
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType

import java.util.Collections
import java.util.LinkedHashSet

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Collaborators are injected, and the three coroutine contexts are picked by their qualifier
 * annotations. The mutex is held by initialize and shutdown for their whole critical sections.
 */
class CoreServiceImpl(
    private val appContext: Context,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT")
    private val defaultCoroutineContext: CoroutineContext,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT")
    private val mainCoroutineContext: CoroutineContext,
    private val mutex: Mutex,
    private val connectivityManager: ConnectivityManager,
    private val capabilitiesHelper: CapabilitiesHelper
) : CoreService {

    /**
     * Volatile because isInitialized reads this flag without the mutex, from any thread, while
     * initialize and shutdown write it from coroutines.
     */
    @Volatile
    private var isCoreServiceInitialized = false
    /**
     * Holds network event users in insertion order. As a set, it stores a callback added twice
     * only once, so a single remove empties it again. Its own monitor guards the add-then-check
     * and remove-then-check steps and every dispatch.
     */
    private val networkCallbackUsers = Collections.synchronizedSet(LinkedHashSet<NetworkCallback>())
    /**
     * The one callback currently handed to ConnectivityManager, or null when none is held. Only
     * registerNetworkCallback sets it and only unregisterNetworkCallback clears it, and both are
     * synchronized on this instance.
     */
    private var networkCallback: NetworkCallback? = null
    /**
     * Holds the exact wrapper objects registered with the application context, so shutdown can
     * pass the same instances back to unregister them.
     */
    private val appComponentCallbacks = Collections.synchronizedList(ArrayList<AppComponentCallback>())

    override fun addAppComponentCallback(callback: () -> Unit) {
        // Every callback is kept here, and shutdown unregisters them all.
        appComponentCallbacks += AppComponentCallback(callback, logger, defaultCoroutineContext).also {
            // The wrapper is registered before it is appended. Registration and unregistration
            // both go through applicationContext, so they act on the same context.
            appContext.applicationContext.registerComponentCallbacks(it)
        }
    }

    override fun addNetworkCallback(callback: NetworkCallback) {
        logger.debug(TAG, { "addNetworkCallback(callback: $callback) called" })
        // The platform callback is registered only when the first user arrives. size is 1 right
        // after that user is added; the set's lock makes the add and the check one step.
        synchronized(networkCallbackUsers) {
            // Re-adding a callback that is already present leaves the size unchanged, so it cannot
            // cause a second platform registration.
            networkCallbackUsers.add(callback)
            if (networkCallbackUsers.size == 1) {
                registerNetworkCallback()
            }
        }
    }

    /**
     * Runs on the IO context and builds a new BidderTokenProvider on every call, then returns its
     * Base64 token. Telemetry is reported only when CoreServiceProvider has a component, through
     * safe calls on both the component and telemetryService.
     */
    override suspend fun fetchBidderToken(): String = withContext(ioCoroutineContext) {
        val bidderTokenProviderImpl = BidderTokenProvider(
            logger,
            appContext,
            ioCoroutineContext
        )
        bidderTokenProviderImpl.fetchBase64EncodedBidderToken().also {
            CoreServiceProvider.component?.telemetryService()?.reportEvent(
                TelemetryEvent(
                    TelemetryEventType.BIDDER_TOKEN_GENERATION_COMPLETE,
                    TelemetryEventSeverity.INFO,
                    System.currentTimeMillis(),
                    "Successfully generated Base64 encoded bidder token: " + it
                ),
                true
            )
        }
    }

    /**
     * Returns at once, and the real work runs in a new coroutine on the default context. The first
     * run that gets the mutex sets the flag, while later runs only log and pass the current flag
     * to complete.
     */
    override fun initialize(complete: (success: Boolean) -> Unit) {
        logger.debug(TAG, { "initialize() called" })
        CoroutineScope(defaultCoroutineContext).launch {
            logger.debug(TAG, { "initialize() called" })
            mutex.withLock {
                if (!isCoreServiceInitialized) {
                    // In the shutdown-only case, nothing is registered. Otherwise a platform
                    // callback is registered here even when no user has been added yet, and a
                    // later first addNetworkCallback replaces it.
                    val scenario = if (ServiceUtils.isInitializedForShutdown(appContext)) {
                        // Initialized only for shutdown: no network callback is registered
                        "for_shutdown"
                    } else {
                        registerNetworkCallback()
                        ""
                    }

                    // always call users' complete block with true
                    isCoreServiceInitialized = true
                    logger.debug(TAG, { "initialize($scenario) success? $isCoreServiceInitialized" })
                } else {
                    logger.debug(TAG, { "Already initialized!" })
                }

                // complete runs on the main context while the mutex is still held, so a concurrent
                // shutdown waits until the block returns.
                withContext(mainCoroutineContext) {
                    complete(isCoreServiceInitialized)
                }
            }
        }
    }

    /**
     * Does not wait for the mutex, so it reports false while an initialize coroutine is still
     * queued for the lock.
     */
    override fun isInitialized(): Boolean {
        return isCoreServiceInitialized
    }

    override fun removeNetworkCallback(callback: NetworkCallback) {
        logger.debug(TAG, { "removeNetworkCallback(callback: $callback) called" })
        synchronized(networkCallbackUsers) {
            networkCallbackUsers.remove(callback)
            // The set is also empty when an unknown callback is removed from an empty set. In that
            // case unregisterNetworkCallback does nothing if no platform callback is held.
            if (networkCallbackUsers.isEmpty()) {
                unregisterNetworkCallback()
            }
        }
    }

    /**
     * Like initialize, it returns immediately and does its work under the mutex. It clears the
     * flag and all users before dropping the platform callback, so a later addNetworkCallback sees
     * an empty set and registers again.
     */
    override fun shutdown() {
        CoroutineScope(defaultCoroutineContext).launch {
            logger.debug(TAG, { "shutdown() called" })
            mutex.withLock {
                isCoreServiceInitialized = false
                networkCallbackUsers.clear()
                unregisterNetworkCallback()

                // unregister the appComponentCallbacks for CoreServiceImpl
                synchronized(appComponentCallbacks) {
                    appComponentCallbacks.forEach { callback ->
                        appContext.applicationContext.unregisterComponentCallbacks(callback)
                    }
                    appComponentCallbacks.clear()
                }
            }
        }
    }

    /**
     * Tracks whichever network is the system default. Returns true only when networkCallback is
     * non-null and the call did not throw. Any exception is logged and yields false, which makes
     * the caller fall back to the Wi-Fi request.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    private fun registerNetworkCallbackForApi24Plus(): Boolean {
        var success = false
        try {
            networkCallback?.let {
                connectivityManager.registerDefaultNetworkCallback(it)
                success = true
            }
        } catch (se: SecurityException) {
            logger.warn(
                TAG,
                { "Android 11 Security exception bug when calling 'connectivityManager.registerDefaultNetworkCallback'" },
                se
            )
            success = false
        } catch (e: Exception) {
            logger.warn(
                TAG,
                { "Exception when calling 'connectivityManager.registerDefaultNetworkCallback'" },
                e
            )
            success = false
        }
        return success
    }

    /**
     * The fallback asks only for networks with Wi-Fi transport, so users hear about Wi-Fi networks
     * alone on this path. Failures are logged and swallowed, and networkCallback stays set either
     * way.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun registerNetworkCallbackForApi21Plus() {
        try {
            networkCallback?.let {
                val wifiNetworkRequest = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
                connectivityManager.registerNetworkCallback(
                    wifiNetworkRequest,
                    it
                )
            }
        } catch (e: Exception) {
            logger.warn(
                TAG,
                { "Exception when calling 'connectivityManager.registerNetworkCallback'" },
                e
            )
        }
    }

    /**
     * Synchronized on this instance, a different monitor from networkCallbackUsers. Every event
     * override below runs on the platform's callback thread and only ever locks the set.
     */
    @Synchronized
    private fun registerNetworkCallback() {
        logger.debug(TAG, { "registerNetworkCallback() called" })

        // The comparison with true treats a null result from isPermissionGranted as not granted.
        // In that case the existing registration, if any, is left in place.
        if (capabilitiesHelper.isPermissionGranted("android.permission.ACCESS_NETWORK_STATE") != true) {
            logger.debug(TAG, {
                "Missing permission 'android.permission.ACCESS_NETWORK_STATE', " +
                    "returning..."
            })
            return
        }

        // One platform callback fans each event out to every user in networkCallbackUsers, so the
        // system sees a single registration however many users there are. initialize and the
        // first user both register, so an earlier registration is dropped first.
        unregisterNetworkCallback()
        // Each override first calls super, then logs, then relays the event unchanged to every
        // current user.
        networkCallback = object : NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                logger.debug(TAG, { "NetworkCallback#onAvailable(network: $network) called" })
                // Each dispatch walks a copy taken under the set's lock, so a user may remove
                // itself from its own handler.
                synchronized(networkCallbackUsers) {
                    // toList copies the users while the lock is held, and the user handlers run on
                    // that copy.
                    networkCallbackUsers.toList().forEach {
                        it.onAvailable(network)
                    }
                }
            }

            override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                super.onBlockedStatusChanged(network, blocked)
                logger.debug(TAG, {
                    "NetworkCallback#onBlockedStatusChanged(network: $network, blocked: $blocked) called"
                })

                // Make sure Android API level is >= Q (29) when this method is called.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    synchronized(networkCallbackUsers) {
                        networkCallbackUsers.toList().forEach {
                            it.onBlockedStatusChanged(network, blocked)
                        }
                    }
                }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                super.onCapabilitiesChanged(network, networkCapabilities)
                logger.debug(TAG, {
                    "NetworkCallback#onCapabilitiesChanged(network: $network, " +
                        "networkCapabilities: $networkCapabilities) called"
                })
                synchronized(networkCallbackUsers) {
                    networkCallbackUsers.toList().forEach {
                        it.onCapabilitiesChanged(network, networkCapabilities)
                    }
                }
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties)
                logger.debug(TAG, {
                    "NetworkCallback#onLinkPropertiesChanged(network: $network, " +
                        "linkProperties: $linkProperties) called"
                })
                synchronized(networkCallbackUsers) {
                    networkCallbackUsers.toList().forEach {
                        it.onLinkPropertiesChanged(network, linkProperties)
                    }
                }
            }

            override fun onLosing(network: Network, maxMsToLive: Int) {
                super.onLosing(network, maxMsToLive)
                logger.debug(TAG, {
                    "NetworkCallback#onLosing(network: $network, maxMsToLive: $maxMsToLive) called"
                })
                synchronized(networkCallbackUsers) {
                    networkCallbackUsers.toList().forEach {
                        it.onLosing(network, maxMsToLive)
                    }
                }
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                logger.debug(TAG, { "NetworkCallback#onLost(network: $network) called" })
                synchronized(networkCallbackUsers) {
                    networkCallbackUsers.toList().forEach {
                        it.onLost(network)
                    }
                }
            }

            override fun onUnavailable() {
                super.onUnavailable()
                logger.debug(TAG, { "NetworkCallback#onUnavailable() called" })
                // Make sure Android API level is >= O (26) when this method is called.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    synchronized(networkCallbackUsers) {
                        networkCallbackUsers.toList().forEach {
                            it.onUnavailable()
                        }
                    }
                }
            }
        }

        // Make sure Android API level is >= N (24) when calling registerDefaultNetworkCallback.
        // If it fails, then fall back on the API 21 approach which listens
        // to wifi network changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!registerNetworkCallbackForApi24Plus()) {
                registerNetworkCallbackForApi21Plus()
            }
        } else {
            registerNetworkCallbackForApi21Plus()
        }
    }

    @Synchronized
    private fun unregisterNetworkCallback() {
        // Does nothing when no callback is held. The field is cleared even if the platform call
        // throws, so the next registration builds a new callback instead of retrying this removal.
        networkCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
            } catch (e: Exception) {
                logger.warn(
                    TAG,
                    { "Exception when calling 'connectivityManager.unregisterNetworkCallback()'" },
                    e
                )
            }
            networkCallback = null
        }
    }

    companion object {
        /**
         * Tag passed with every log message written by this class.
         */
        private const val TAG = "CoreServiceImpl"
    }
}
