/*
 * Holds the core's SharedPreferences file name and reads its initializedForShutdown flag, which is
 * false until something stores it as true.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.Context

internal object ServiceUtils {
    const val SHARED_PREFERENCES_NAME = "linkedinAudienceNetworkCoreSharedPreferences"
    const val KEY_INITIALIZED_FOR_SHUTDOWN = "initializedForShutdown"

    /** Whether the library was started only to be shut down, as kept in its SharedPreferences. */
    fun isInitializedForShutdown(context: Context): Boolean =
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_INITIALIZED_FOR_SHUTDOWN, false)
}
