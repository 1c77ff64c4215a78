/*
 * Lists what the library's core offers its callers; initialize reports success through its
 * callback rather than a return value, and fetchBidderToken suspends until the token is ready.
 */
package com.linkedin.audiencenetwork.core

import android.net.ConnectivityManager.NetworkCallback

/**
 * The library's core: its start and end, the shared network callback, the app's background
 * callback and the bidder token.
 */
interface CoreService {
    fun addAppComponentCallback(callback: () -> Unit)

    fun addNetworkCallback(callback: NetworkCallback)

    suspend fun fetchBidderToken(): String

    fun initialize(complete: (success: Boolean) -> Unit)

    fun isInitialized(): Boolean

    fun removeNetworkCallback(callback: NetworkCallback)

    fun shutdown()
}
