package app.logging.wrapper

import android.os.Binder
import android.os.DeadObjectException
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcel
import app.logging.PersistentLogger
import app.logging.callback.LogCallback
import io.esper.logger.models.Log
import io.esper.logger.models.LogLevel
import io.esper.persistentlogger.messenger.MessengerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PersistentLoggingWrapperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = MessengerService.install(app)
    /**
     * With capacity one, add throws if a second result arrives before the first is taken, so an
     * extra callback fails the test.
     */
    private val results = ArrayBlockingQueue<Pair<Boolean, String?>>(1)
    private val callback = object : LogCallback {
        override fun onResult(isSuccess: Boolean, reason: String?) {
            results.add(isSuccess to reason)
        }
    }

    // Runs the service connection and the stand-in's handler.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Flush replies arrive on the logger's own thread.
    private fun flush(wrapper: PersistentLoggingWrapper): Pair<Boolean, String?> {
        wrapper.flush(callback)
        idle()
        // poll gives null after 5 seconds with no reply, and the !! then fails the test.
        return results.poll(5, TimeUnit.SECONDS)!!
    }

    // The stored lines without their time.
    private fun stored() = service.file.readLines().map { it.substringAfter(' ') }

    @Test
    fun entriesBeforeAndAfterTheConnectionReachTheServiceInOrder() {
        val wrapper = PersistentLoggingWrapper(app)
        // Logged before idle, so the service connection has not been delivered yet.
        wrapper.logDebug("A", "queued")
        idle()
        // A flush after connecting keeps the queue for the next log.
        assertEquals(true to null, flush(wrapper))
        wrapper.logDebug("B", "batched", RuntimeException("cause"))
        wrapper.logError("C", "single")
        idle()

        assertEquals(true to null, flush(wrapper))
        assertEquals(listOf("DEBUG A queued", "DEBUG B batched", "ERROR C single"), stored())
    }

    @Test
    fun flushFailsAtOnceWithoutServiceAndAReplyWithoutFlagIsAFailure() {
        PersistentLoggingWrapper(app).flush(callback)
        // No idle has run, so no messenger is set and the failure comes back synchronously; a poll
        // without a timeout is enough.
        assertEquals(false to "Logger Not Unavailable", results.poll())

        // An empty Message has no IsSuccess flag, so the handler reports false with a null reason.
        PersistentLogger.ResultHandler(callback, Looper.getMainLooper()).handleMessage(Message())
        assertEquals(false to null, results.poll())
    }

    @Test
    fun failedSendAndLostServiceKeepEntriesForTheNextSend() {
        val wrapper = PersistentLoggingWrapper(app)
        idle()
        val live = Messenger(service.onBind(null))
        // A binder whose transact throws DeadObjectException stands in for a dead service, so the
        // send of A fails.
        wrapper.setMessenger(Messenger(object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean = throw DeadObjectException("gone")
        }))
        wrapper.logDebug("A", "failed")
        wrapper.setMessenger(live)
        wrapper.logDebug("B", "next")

        val connection = shadowOf(app).boundServiceConnections.single()
        // install turned off the call to onServiceDisconnected on unbind, so the test delivers it
        // by hand; the next line checks that the wrapper then unbinds.
        connection.onServiceDisconnected(null)
        assertTrue(connection in shadowOf(app).unboundServiceConnections)
        wrapper.logError("C", "while disconnected")
        wrapper.setMessenger(live)
        wrapper.logError("D", "reconnected")
        idle()

        assertEquals(true to null, flush(wrapper))
        // A is kept and sent first on the next send, followed by an error entry with the
        // exception's message, then B. C waits without a service until the messenger is set again.
        assertEquals(listOf("DEBUG A failed", "ERROR Logger gone", "DEBUG B next", "ERROR C while disconnected", "ERROR D reconnected"), stored())
    }

    @Test
    fun logCrossesAParcelWithItsThrowable() {
        val parcel = Parcel.obtain()
        Log(42L, "tag", "message", LogLevel.ERROR, IllegalStateException("boom")).writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val log = Log.CREATOR.createFromParcel(parcel)

        // The throwable comes back through Java serialization, so its message survives.
        assertEquals(listOf(42L, "tag", "message", LogLevel.ERROR, "boom"), listOf(log.time, log.tag, log.message, log.level, log.throwable?.message))
    }
}
