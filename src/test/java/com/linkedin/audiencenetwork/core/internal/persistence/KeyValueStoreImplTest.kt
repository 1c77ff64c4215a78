/*
 * For every storage type, a string written through the store must read back through getString
 * without naming the type, be recorded in the directory under that type, and be absent from the
 * other backing storage. Removing it must clear the value, the directory entry and both storages.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeyValueStoreImplTest {
    @Test
    fun eachStorageKeepsReadsAndRemovesItsValueAndTheDirectoryTracksIt() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val store = KeyValueStoreImpl(context, Dispatchers.IO)
        val directory = DirectorySharedPreferences(context, Dispatchers.IO)

        for (type in DataStorageType.values()) {
            val key = "key-$type"
            store.putString(key, "value-$type", type)
            assertEquals("value-$type", store.getString(key))
            assertEquals(type, directory.getFromDirectory(key))
            // Every non-FILE type is checked against fileStorage, so each such value must sit in
            // shared preferences only.
            val other = if (type == DataStorageType.FILE) store.sharedPreferencesStorage else store.fileStorage
            assertNull(other.get(key))

            store.remove(key)
            assertNull(store.getString(key))
            assertNull(directory.getFromDirectory(key))
            assertNull(store.sharedPreferencesStorage.get(key))
            assertNull(store.fileStorage.get(key))
        }
    }
}
