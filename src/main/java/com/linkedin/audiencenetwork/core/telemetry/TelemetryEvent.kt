/*
 * One telemetry record; as a data class, its toString shows every field.
 */
package com.linkedin.audiencenetwork.core.telemetry

data class TelemetryEvent(
    val type: TelemetryEventType,
    val severity: TelemetryEventSeverity,
    val timestamp: Long,
    val message: String
)
