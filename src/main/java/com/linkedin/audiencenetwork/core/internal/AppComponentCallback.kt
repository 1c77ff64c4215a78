/*
 * Listens to the system's memory and configuration callbacks and logs each one. Only the UI-hidden
 * trim level, sent when the app's UI stops being visible, launches the given callback, in a new
 * coroutine on the given context.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Runs the callback on the given context each time the app goes to the background. */
internal class AppComponentCallback(
    private val callback: () -> Unit,
    private val logger: Logger,
    private val coroutineContext: CoroutineContext
) : ComponentCallbacks2 {

    override fun onTrimMemory(level: Int) {
        logger.debug(TAG, { "onTrimMemory(level: $level) called" })
        // Other levels, such as TRIM_MEMORY_RUNNING_LOW or TRIM_MEMORY_COMPLETE, are only logged.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            CoroutineScope(coroutineContext).launch { callback() }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        logger.debug(TAG, { "onConfigurationChanged(newConfig: $newConfig) called" })
    }

    @Deprecated("Deprecated in Java")
    override fun onLowMemory() {
        logger.debug(TAG, { "onLowMemory() called" })
    }

    companion object {
        private const val TAG = "AppComponentCallback"
    }
}
