/*
 * Sends log records to a bound remote Messenger and keeps them in memory while no Messenger is
 * available or a send fails. When the queue is empty, log sends one record. Otherwise it adds the
 * record to the queue and sends the whole queue as a single batch. Each failed send also queues an
 * ERROR record, which goes out with a later batch. flush asks the service for a result, and the
 * reply reaches the LogCallback through ResultHandler on a dedicated HandlerThread.
 */
package app.logging

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import app.logging.callback.LogCallback
import io.esper.logger.models.Log
import io.esper.logger.models.LogLevel

object PersistentLogger {

    /**
     * Its looper receives flush replies, and ensureThread replaces it whenever it is missing or
     * has died.
     */
    private var handlerThread: HandlerThread? = null

    /**
     * Holds records in the order they were added, which includes records that were never sent and
     * the errors raised while sending.
     */
    private val pendingLogs: MutableList<Log> = mutableListOf()

    private fun recordError(e: Throwable) {
        pendingLogs.add(Log(System.currentTimeMillis(), "Logger", e.message, LogLevel.ERROR, e))
    }

    private fun sendPendingLogs(mService: Messenger) {
        // The queue is copied into a new ArrayList because the bundle needs an ArrayList, and the
        // copy keeps the batch apart from later changes to the queue.
        val message = Message.obtain(null, 177)
        val bundle = Bundle().apply { putParcelableArrayList("MessagesToBeLogged", ArrayList(pendingLogs)) }
        message.data = bundle
        // Only a sent batch empties the queue; a flush leaves it for the next log.
        if (sendMessage(message, mService)) pendingLogs.clear()
    }

    private fun ensureThread() {
        if (handlerThread == null || !handlerThread!!.isAlive) {
            handlerThread = HandlerThread("Logger").apply { start() }
        }
    }

    // On failure the given log is kept for a later retry
    private fun sendMessage(message: Message, mService: Messenger, log: Log? = null): Boolean {
        try {
            mService.send(message)
            return true
        } catch (e: RemoteException) {
            // The log is null for a batch, because those records are still in pendingLogs and
            // adding them again would duplicate them.
            if (log != null) {
                pendingLogs.add(log)
            }
            recordError(e)
            return false
        }

    }

    /**
     * The bind result is only logged here, and the Messenger reaches callers later through the
     * connection's onServiceConnected.
     */
    fun bind(packageName: String, context: Context, connection: ServiceConnection) {
        val intent = Intent()
        android.util.Log.i("Logger", "binding messenger :: component - $packageName -> io.esper.persistentlogger.messenger.MessengerService")
        intent.component = ComponentName(packageName, "io.esper.persistentlogger.messenger.MessengerService")

        val isBound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        android.util.Log.i("Logger", "binding messenger :: $isBound")
        ensureThread()
    }

    fun flush(mService: Messenger?, callback: LogCallback) {

        if(mService == null) {
            callback.onResult(false, "Logger Not Unavailable")
            return
        }
        // This step is needed before the `handlerThread!!` below, because flush can run before
        // bind has ever started the thread.
        ensureThread()
        val message = Message.obtain(null, 179)
        // The reply is handled on the logger's thread, so the callback runs there and not on the
        // thread that called flush.
        message.replyTo = Messenger(ResultHandler(callback, handlerThread!!.looper))
        if (!sendMessage(message, mService)) {
            callback.onResult(false, "Remote Error occured while sendinf flush msg")
        }
    }

    @SuppressLint("HandlerLeak")
    class ResultHandler(private val callback: LogCallback, looper: Looper) : Handler(looper) {

        override fun handleMessage(msg: Message) {
            // When IsSuccess is missing, the result counts as a failure.
            val isSuccess = msg.data.get("IsSuccess") as Boolean? ?: false
            val reason = msg.data.get("Reason")
            callback.onResult(isSuccess, reason?.toString())
        }
    }

    /**
     * For example, with two records queued, a new log makes a batch of three. If that send fails,
     * all three stay queued and an error record is added. A failed single send queues the log, so
     * the next call takes the batch path.
     */
    fun log(log: Log, mService: Messenger?) {
        if (mService == null) {
            pendingLogs.add(log)
        } else {
            if (pendingLogs.isNotEmpty()) {
                pendingLogs.add(log)
                sendPendingLogs(mService)
            } else {
                val message = Message.obtain(null, 176)
                val bundle = Bundle().apply { putParcelable("MessageToBeLogged", log) }
                message.data = bundle
                sendMessage(message, mService, log)
            }
        }
    }
}
