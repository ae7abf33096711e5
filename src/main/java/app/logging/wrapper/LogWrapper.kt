/*
 * Abstract logging contract: debug messages, optionally with a throwable, and error messages.
 */
package app.logging.wrapper

abstract class LogWrapper {
    abstract fun logDebug(tag: String?, message: String?)

    abstract fun logDebug(tag: String?, message: String?, t: Throwable?)

    abstract fun logError(tag: String?, message: String?)
}
