package com.linkedin.audiencenetwork.core.internal.persistence

/**
 * Removes a key-value pair from a given storage type.
 */
internal suspend fun KeyValueStoreImpl.removeInStorage(storage: DataStorageType, key: String) =
    when (storage) {
        // The when is exhaustive, so each new DataStorageType needs a branch here.
        DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.remove(key)
        DataStorageType.FILE -> fileStorage.remove(key)
    }
