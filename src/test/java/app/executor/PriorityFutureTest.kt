/*
 * Checks that a one-thread pool over a PriorityBlockingQueue runs queued PriorityFutures lowest
 * priority first, and that cancel and the status checks work on those futures.
 */
package app.executor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class PriorityFutureTest {

    @Test
    fun queuedTasksRunLowestPriorityFirstAndPassCallsOn() {
        val ran = Collections.synchronizedList(mutableListOf<Int>())
        val executor = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, PriorityBlockingQueue())
        fun submit(priority: Int, runnable: Runnable = Runnable { ran.add(priority) }): PriorityFuture<Void> {
            val callable = PriorityCallable(priority, runnable)
            return PriorityFuture(FutureTask(callable), callable.priority).also(executor::execute)
        }
        val release = CountDownLatch(1)
        // Priority 0 runs at once and holds the only thread until release, so the next four wait
        // in the queue and are ordered by priority.
        submit(0) { release.await() }
        val queued = listOf(5, 1, 3, 2).map { submit(it) }

        // Cancelling priority 2 before it runs keeps it out of ran, so the expected order is 1, 3,
        // 5.
        assertTrue(queued[3].cancel(false))
        release.countDown()
        // Only the three uncancelled futures are awaited, because get on a cancelled one throws
        // CancellationException.
        queued.take(3).forEach { assertNull(it.get(5, TimeUnit.SECONDS)) }

        assertEquals(listOf(1, 3, 5), ran)
        assertTrue(queued[0].isDone && queued[3].isCancelled && !queued[0].isCancelled)
        executor.shutdown()
    }
}
