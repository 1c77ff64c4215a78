/*
 * Turns a reported problem into an error log line, and also into an IllegalStateException when the
 * app's flags mark it as debuggable.
 */
package com.linkedin.audiencenetwork.core.exceptionhandler

import android.content.Context
import android.content.pm.ApplicationInfo
import com.linkedin.audiencenetwork.core.logging.Logger

class LiUncaughtExceptionHandler(private val appContext: Context, private val logger: Logger) {
    /** Logs the message as an error; throws it when the app is debuggable, else returns. */
    fun reportNonFatalAndThrowInDebug(tag: String, message: () -> String) {
        // The message is built once, and the same text goes to both the log and the exception.
        val text = message()
        logger.error(tag, { text })
        if (appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            throw IllegalStateException(text)
        }
    }
}
