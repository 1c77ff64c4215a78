/*
 * Kinds of telemetry event; only bidder token generation is defined.
 */
package com.linkedin.audiencenetwork.core.telemetry

enum class TelemetryEventType {
    BIDDER_TOKEN_GENERATION_COMPLETE,
}
