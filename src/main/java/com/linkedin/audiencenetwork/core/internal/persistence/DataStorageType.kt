package com.linkedin.audiencenetwork.core.internal.persistence

/**
 * An enum that specifies the underlying supported storage types used for data persistence.
 */
internal enum class DataStorageType {
    /**
     * Stored by name and read back with valueOf, so renaming a constant breaks existing entries.
     */
    SHARED_PREFERENCES,
    FILE,
}
