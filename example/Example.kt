// Uses the library as an app would, under Robolectric with the logger service stand-in bound:
// mvn -B -q test -Pexample
import android.content.Context
import android.os.Looper
import app.executor.PriorityCallable
import app.executor.PriorityFuture
import app.logging.callback.LogCallback
import app.logging.wrapper.PersistentLoggingWrapper
import app.prefs.PreferencesFactory
import io.esper.persistentlogger.messenger.MessengerService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val service = MessengerService.install(app)
        val idle = { shadowOf(Looper.getMainLooper()).idle() }

        val logger = PersistentLoggingWrapper(app)
        // Logged before the connection is delivered; the entry is kept and sent once the service
        // connects.
        logger.logDebug("Example", "logged before the service connects")
        idle()
        logger.logError("Example", "logged after it connects")
        val flushed = CountDownLatch(1)
        logger.flush(object : LogCallback {
            override fun onResult(isSuccess: Boolean, reason: String?) {
                println("flush: isSuccess=$isSuccess reason=$reason")
                flushed.countDown()
            }
        })
        idle()
        // The reply comes on the logger's own thread, so the latch waits for it, giving up after 5
        // seconds.
        flushed.await(5, TimeUnit.SECONDS)
        service.file.forEachLine { println("stored: $it") }

        val prefs = PreferencesFactory.create(app, "example", Context.MODE_PRIVATE)
        prefs.edit().putString("greeting", "hello").commit()
        println("preference: ${prefs.getString("greeting", "default")}")
        // The switch is shared by every wrapper, so reads now return the given default and print
        // "default"; the next line turns it back on.
        PreferencesFactory.isEnabled = false
        println("preference, switched off: ${prefs.getString("greeting", "default")}")
        PreferencesFactory.isEnabled = true

        // There is one thread, and queued PriorityFutures are taken lowest priority first.
        // Priority 0 takes the thread and waits on start while 3, 1 and 2 queue, so the output
        // runs 0, 1, 2, 3.
        val executor = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, PriorityBlockingQueue())
        val start = CountDownLatch(1)
        val tasks = listOf(0, 3, 1, 2).map { priority ->
            PriorityFuture(FutureTask(PriorityCallable(priority) { start.await(); println("ran priority $priority") }), priority)
                .also(executor::execute)
        }
        // The first task holds the thread until all are queued.
        start.countDown()
        // Waits for every task so that all prints finish before shutdown.
        tasks.forEach { it.get() }
        executor.shutdown()
    }
}
