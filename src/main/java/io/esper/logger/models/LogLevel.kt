/*
 * Severity levels for log entries; Log parcels them by name.
 */
package io.esper.logger.models

enum class LogLevel {
    DEBUG,
    ERROR
}
