/*
 * Records, for each key, which DataStorageType holds that key's data, in a private
 * SharedPreferences file. Each call switches to the IO coroutine context, and writes use commit,
 * so they finish before returning and report success as a Boolean.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import android.content.SharedPreferences
import com.linkedin.audiencenetwork.core.CoroutineContextType
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal class DirectorySharedPreferences(
    private val appContext: Context,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    ) {

    private var sharedPreferences: SharedPreferences =
        appContext.getSharedPreferences("linkedinAudienceNetworkDirectorySharedPreferences", Context.MODE_PRIVATE)

    suspend fun getDirectorySharedPreferences() =
        withContext(ioCoroutineContext) {
            sharedPreferences
        }

    /**
     * The enum's toString is its name, which getFromDirectory turns back into the enum with
     * valueOf.
     */
    suspend fun storeInDirectory(key: String, store: DataStorageType) = withContext(ioCoroutineContext) {
        sharedPreferences.edit().putString(key, store.toString()).commit()
    }

    suspend fun getFromDirectory(key: String): DataStorageType? = withContext(ioCoroutineContext) {
        if (containsInDirectory(key)) {
            // valueOf throws IllegalArgumentException if the stored string matches no current enum
            // name.
            return@withContext sharedPreferences.getString(key, null)?.let { DataStorageType.valueOf(it) }
        } else {
            return@withContext null
        }
    }

    suspend fun containsInDirectory(key: String) = withContext(ioCoroutineContext) {
        sharedPreferences.contains(key)
    }

    suspend fun removeFromDirectory(key: String) = withContext(ioCoroutineContext) {
        sharedPreferences.edit().remove(key).commit()
    }
}
