/*
 * Takes telemetry events and only writes each one to the debug log with its fields;
 * sendImmediately changes nothing but the logged text.
 */
package com.linkedin.audiencenetwork.core.telemetry

import com.linkedin.audiencenetwork.core.logging.Logger

/** No telemetry server is known: each event is written through the Logger. */
class TelemetryService(private val logger: Logger) {
    fun reportEvent(event: TelemetryEvent, sendImmediately: Boolean) {
        logger.debug(TAG, { "reportEvent(sendImmediately: $sendImmediately) > $event" })
    }

    companion object {
        private const val TAG = "TelemetryService"
    }
}
