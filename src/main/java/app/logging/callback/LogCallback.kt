/*
 * Receives the outcome of a flush, along with an optional reason text.
 */
package app.logging.callback

interface LogCallback {
    fun onResult(isSuccess: Boolean, reason: String?)
}
