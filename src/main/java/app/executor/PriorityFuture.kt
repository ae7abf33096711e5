/*
 * Gives a RunnableFuture a fixed priority so that it can be ordered. Every Future and run call
 * goes to the wrapped future, and the `!!` throws if that future is null.
 */
package app.executor

import java.util.concurrent.RunnableFuture
import java.util.concurrent.TimeUnit

class PriorityFuture<T>(private val future: RunnableFuture<T>?, private val priority: Int) : RunnableFuture<T>, Comparable<PriorityFuture<T>?> {
    override fun cancel(mayInterruptIfRunning: Boolean): Boolean = future!!.cancel(mayInterruptIfRunning)

    /**
     * Returns the difference of the two priorities, and a null other counts as 0. For example, 5
     * against 2 gives 3, so lower priority values compare as smaller.
     */
    override fun compareTo(other: PriorityFuture<T>?): Int {
        return priority - (other?.priority ?: 0)
    }

    override fun get(): T = future!!.get()

    override fun get(timeout: Long, unit: TimeUnit?): T = future!!.get(timeout, unit)

    override fun isCancelled(): Boolean = future!!.isCancelled

    override fun isDone(): Boolean = future!!.isDone

    override fun run() {
        future!!.run()
    }
}
