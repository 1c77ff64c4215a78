/*
 * Writes a module's messages to Android's log under the caller's tag, each prefixed with the
 * module name, as in "[CORE_MODULE] text"; error's message defaults to empty, and a throwable adds
 * its stack trace.
 */
package com.linkedin.audiencenetwork.core.logging

import android.util.Log

/** Writes a module's messages to android.util.Log; a message is built only when logged. */
class Logger(private val module: String) {
    fun debug(tag: String, message: () -> String) {
        Log.d(tag, "[$module] ${message()}")
    }

    fun warn(tag: String, message: () -> String, throwable: Throwable? = null) {
        Log.w(tag, "[$module] ${message()}", throwable)
    }

    fun error(tag: String, message: () -> String = { "" }, throwable: Throwable? = null) {
        Log.e(tag, "[$module] ${message()}", throwable)
    }
}
