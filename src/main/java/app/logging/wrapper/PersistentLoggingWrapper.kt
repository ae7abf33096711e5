/*
 * Connects LogWrapper calls to PersistentLogger. Binding to the service starts in init, and the
 * connection callbacks set or clear the Messenger. Each log passes the current Messenger, which
 * may be null, so records queue until the service is connected.
 */
package app.logging.wrapper

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Messenger
import android.util.Log
import app.logging.PersistentLogger
import app.logging.callback.LogCallback
import io.esper.logger.models.LogLevel

class PersistentLoggingWrapper(val context: Context) : LogWrapper() {

    /**
     * This is null before onServiceConnected and after a disconnect, and while it is null every
     * log is only queued.
     */
    private var messenger: Messenger? = null

    fun setMessenger(messenger: Messenger?) {
        this.messenger = messenger
    }

    private val connection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            Log.d("Logger", "PersistantLoggingWrapper :: onServiceConnected called")
            setMessenger(Messenger(binder))
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Log.e("Logger", "Service has unexpectedly disconnected")
            // Unbinding here means the connection is not restored automatically, so every later
            // record stays queued and every flush fails.
            context.unbindService(this)
            setMessenger(null)
        }
    }

    init {
        Log.d("Logger", "PersistantLoggingWrapper :: init called - io.shoonya.shoonyadpc")
        // Binding starts as soon as the wrapper is constructed, using the context that was passed
        // in.
        PersistentLogger.bind("io.shoonya.shoonyadpc", context, connection);
    }
    override fun logDebug(tag: String?, message: String?) {
        PersistentLogger.log(io.esper.logger.models.Log(System.currentTimeMillis(), tag, message, LogLevel.DEBUG), messenger)
    }

    override fun logDebug(tag: String?, message: String?, t: Throwable?) {
        PersistentLogger.log(io.esper.logger.models.Log(System.currentTimeMillis(), tag, message, LogLevel.DEBUG, t), messenger)
    }

    override fun logError(tag: String?, message: String?) {
        PersistentLogger.log(io.esper.logger.models.Log(System.currentTimeMillis(), tag, message, LogLevel.ERROR), messenger)
    }

    /**
     * While no Messenger is set, the callback reports failure at once.
     */
    fun flush(callback: LogCallback) {
        PersistentLogger.flush(messenger, callback)

    }


}
