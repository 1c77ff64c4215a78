/*
 * Severity levels for telemetry events; INFO is the only one.
 */
package com.linkedin.audiencenetwork.core.telemetry

enum class TelemetryEventSeverity {
    INFO,
}
