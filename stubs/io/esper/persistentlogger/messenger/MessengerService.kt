// Stand-in for the logger app's service that PersistentLogger binds to: it keeps each entry it
// receives as a line in a file of its own filesDir and answers flush requests.
package io.esper.persistentlogger.messenger

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import io.esper.logger.models.Log
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.io.Writer

class MessengerService : Service() {

    val file: File get() = File(filesDir, "logs.txt")

    private lateinit var writer: Writer

    // The first write that failed, reported by the next flush.
    private var failure: IOException? = null

    private val messenger = Messenger(Handler(Looper.getMainLooper()) { msg -> handle(msg); true })

    override fun onCreate() {
        writer = file.bufferedWriter()
    }

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    override fun onDestroy() {
        writer.close()
    }

    private fun handle(msg: Message) {
        val data = msg.data.apply { classLoader = Log::class.java.classLoader }
        when (msg.what) {
            176 -> write(data.getParcelable("MessageToBeLogged", Log::class.java)!!)
            177 -> data.getParcelableArrayList("MessagesToBeLogged", Log::class.java)!!.forEach(::write)
            179 -> {
                val reply = Bundle()
                try {
                    writer.flush()
                    failure?.let { throw it }
                    reply.putBoolean("IsSuccess", true)
                } catch (e: IOException) {
                    reply.putBoolean("IsSuccess", false)
                    reply.putString("Reason", e.message)
                }
                msg.replyTo.send(Message.obtain(null, 179).apply { this.data = reply })
            }
        }
    }

    private fun write(log: Log) {
        try {
            writer.write("${log.time} ${log.level} ${log.tag} ${log.message}\n")
        } catch (e: IOException) {
            failure = failure ?: e
        }
    }

    companion object {
        /**
         * The host's part under Robolectric: starts the stand-in and hands its binder to every
         * bindService for the component that PersistentLogger names.
         */
        fun install(app: Application): MessengerService {
            val service = Robolectric.setupService(MessengerService::class.java)
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName("io.shoonya.shoonyadpc", MessengerService::class.java.name), service.onBind(null))
            // As on a device, unbinding does not call onServiceDisconnected.
            shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
            return service
        }
    }
}
