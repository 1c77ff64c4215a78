/*
 * Checks the core service against Robolectric's connectivity shadow and the application's
 * callbacks. Initialization registers at most one platform network callback, which forwards events
 * to every callback users add, and shutdown removes it. The bidder token must be Base64 JSON
 * describing the app and device. An app component callback must stop running after shutdown. Each
 * test rebuilds the component so the service belongs to that test's application.
 */
package com.linkedin.audiencenetwork.core

import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.os.Build
import android.os.Looper
import android.util.Base64
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class CoreServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the system service the service registers with, so tests can read its registered
     * callbacks and fire events at them.
     */
    private val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    private lateinit var service: CoreService

    @Before
    fun buildComponent() {
        // The component outlives a test; each test builds it afresh for its own application.
        CoreServiceProvider.component = null
        service = CoreServiceProvider.initialize(app).coreService()
    }

    /** Runs the main looper until the condition holds. */
    private fun await(condition: () -> Boolean) {
        // Ten-second deadline. The main looper is idled each pass because results are posted
        // there, and the sleep gives background threads time.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun initialize() {
        var onMain: Boolean? = null
        // onMain ends true only for a successful callback delivered on the main looper; anything
        // else fails the assertion below.
        service.initialize { success -> onMain = success && Looper.myLooper() == Looper.getMainLooper() }
        await { onMain != null }
        assertEquals(true, onMain)
    }

    /**
     * Keeps every network it is told became available, in order.
     */
    private class Recorder : NetworkCallback() {
        val available = mutableListOf<Network>()

        override fun onAvailable(network: Network) {
            available.add(network)
        }
    }

    @Test
    fun initializeRegistersOnePlatformCallbackAndShutdownUnregistersIt() {
        initialize()
        assertEquals(1, connectivity.networkCallbacks.size)
        service.addNetworkCallback(Recorder())
        // Still one: a user's callback is not registered with the platform but served from the
        // service's single registration.
        assertEquals(1, connectivity.networkCallbacks.size)

        service.shutdown()
        // Unregistration happens asynchronously, so the test waits for the list to empty.
        await { connectivity.networkCallbacks.isEmpty() }
        assertTrue(!service.isInitialized())
    }

    @Test
    fun initializeRegistersNothingWithoutThePermissionOrWhenOnlyForShutdown() {
        val packageInfo = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        val requested = packageInfo.requestedPermissions
        // With no requested permissions, initialize still succeeds but registers no platform
        // callback.
        packageInfo.requestedPermissions = arrayOf()
        initialize()
        assertEquals(0, connectivity.networkCallbacks.size)

        // commit() writes synchronously, so the flag is stored before the next initialize reads
        // it.
        packageInfo.requestedPermissions = requested
        service.shutdown()
        await { !service.isInitialized() }
        app.getSharedPreferences(ServiceUtils.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(ServiceUtils.KEY_INITIALIZED_FOR_SHUTDOWN, true).commit()
        initialize()
        // Even with permissions restored, the initialized-for-shutdown flag keeps registration
        // off.
        assertEquals(0, connectivity.networkCallbacks.size)
    }

    @Test
    fun eachPlatformEventReachesEveryUserUntilTheLastLeaves() {
        initialize()
        val first = Recorder()
        val second = Recorder()
        // A user may leave from within its own handler; the others still get the event.
        service.addNetworkCallback(object : NetworkCallback() {
            // Removing itself during delivery must not stop the event reaching the two recorders
            // added after it.
            override fun onAvailable(network: Network) = service.removeNetworkCallback(this)
        })
        service.addNetworkCallback(first)
        service.addNetworkCallback(second)

        val network = ShadowNetwork.newInstance(7)
        // Calling every registered platform callback imitates the system delivering onAvailable.
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        assertEquals(listOf(network), first.available)
        assertEquals(listOf(network), second.available)

        // The platform callback stays while any user callback remains and goes only when the last
        // one is removed; the self-removing callback has already left.
        service.removeNetworkCallback(first)
        assertEquals(1, connectivity.networkCallbacks.size)
        service.removeNetworkCallback(second)
        assertEquals(0, connectivity.networkCallbacks.size)
    }

    @Test
    fun bidderTokenCarriesTheAppAndDeviceAndIsReported() {
        val token = runBlocking { service.fetchBidderToken() }

        // The token decodes as NO_WRAP Base64 into a JSON object: packageName and appVersion are
        // this test app's, and osVersion and deviceModel come from Build.
        val json = JSONObject(String(Base64.decode(token, Base64.NO_WRAP)))
        assertEquals("com.cocos.game", json.getString("packageName"))
        assertEquals("1.0", json.getString("appVersion"))
        assertEquals(Build.VERSION.RELEASE, json.getString("osVersion"))
        assertEquals(Build.MODEL, json.getString("deviceModel"))
        // A TelemetryService log naming completion shows the fetch was reported.
        assertTrue(ShadowLog.getLogsForTag("TelemetryService").any { "BIDDER_TOKEN_GENERATION_COMPLETE" in it.msg })
    }

    @Test
    fun appComponentCallbackRunsInTheBackgroundUntilShutdown() {
        var runs = 0
        // Two trim events follow, but exactly one run is expected, so only one of these two levels
        // triggers the callback.
        service.addAppComponentCallback { runs++ }

        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        await { runs == 1 }

        // initialize runs first so shutdown has a platform callback to remove, and the emptied
        // list marks when unregistering has begun.
        initialize()
        service.shutdown()
        // Shutdown unregisters the component callback right after the network callback.
        await { connectivity.networkCallbacks.isEmpty() }
        // The sleeps leave time for shutdown's remaining step and for any background run, so a run
        // after shutdown would leave the count at 2.
        Thread.sleep(100)
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        Thread.sleep(200)
        assertEquals(1, runs)
    }
}
