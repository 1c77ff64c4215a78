/*
 * Stores String values by key in one of two backends: SharedPreferences, or one file per key. It
 * keeps a directory of which backend each key went to. Writes go to the backend first and then to
 * the directory. Reads and removes ask the directory first, so a key without a directory entry
 * reads as null even if a value sits in a backend. Every backend call switches to the IO context,
 * so callers may suspend from any thread.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import com.linkedin.audiencenetwork.core.CoroutineContextType
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

/**
 * Keeps String values under keys, each in the storage asked for; the directory records which
 * storage holds each key.
 */
internal class KeyValueStoreImpl(
    appContext: Context,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    ioCoroutineContext: CoroutineContext
) {
    private val directory = DirectorySharedPreferences(appContext, ioCoroutineContext)
    val sharedPreferencesStorage = SharedPreferencesStorage(appContext, ioCoroutineContext)
    val fileStorage = FileStorage(appContext, ioCoroutineContext)

    private fun storage(type: DataStorageType): Storage = when (type) {
        DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage
        DataStorageType.FILE -> fileStorage
    }

    suspend fun putString(key: String, value: String, storageType: DataStorageType) {
        storage(storageType).put(key, value)
        // Recorded after the value is written, so a failed write leaves the directory unchanged;
        // putting a key again under the other type leaves the old value in the first backend.
        directory.storeInDirectory(key, storageType)
    }

    suspend fun getString(key: String): String? =
        directory.getFromDirectory(key)?.let { storage(it).get(key) }

    suspend fun remove(key: String) {
        directory.getFromDirectory(key)?.let { removeInStorage(it, key) }
        // The directory entry is removed even when no backend held the key.
        directory.removeFromDirectory(key)
    }
}

internal interface Storage {
    suspend fun put(key: String, value: String)

    suspend fun get(key: String): String?

    suspend fun remove(key: String): Boolean
}

/** Values in one SharedPreferences file. */
internal class SharedPreferencesStorage(
    appContext: Context,
    private val ioCoroutineContext: CoroutineContext
) : Storage {
    private val sharedPreferences =
        appContext.getSharedPreferences("linkedinAudienceNetworkKeyValueStore", Context.MODE_PRIVATE)

    override suspend fun put(key: String, value: String) = withContext(ioCoroutineContext) {
        sharedPreferences.edit().putString(key, value).commit()
        // commit returns a Boolean; this Unit makes put return Unit, as Storage declares.
        Unit
    }

    override suspend fun get(key: String): String? = withContext(ioCoroutineContext) {
        sharedPreferences.getString(key, null)
    }

    override suspend fun remove(key: String): Boolean = withContext(ioCoroutineContext) {
        sharedPreferences.edit().remove(key).commit()
    }
}

/** Values as files, one a key, under the app's files folder. */
internal class FileStorage(
    appContext: Context,
    private val ioCoroutineContext: CoroutineContext
) : Storage {
    private val folder = File(appContext.filesDir, "linkedinAudienceNetworkKeyValueStore")

    override suspend fun put(key: String, value: String) = withContext(ioCoroutineContext) {
        folder.mkdirs()
        // writeText replaces any earlier content and writes UTF-8; mkdirs runs first because the
        // folder may not exist yet.
        File(folder, key).writeText(value)
    }

    override suspend fun get(key: String): String? = withContext(ioCoroutineContext) {
        File(folder, key).takeIf { it.exists() }?.readText()
    }

    override suspend fun remove(key: String): Boolean = withContext(ioCoroutineContext) {
        // Returns false when the file was not there.
        File(folder, key).delete()
    }
}
