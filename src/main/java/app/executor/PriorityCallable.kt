/*
 * Wraps a Runnable as a Callable that carries a priority and returns null after running it.
 */
package app.executor

import java.util.concurrent.Callable

data class PriorityCallable(val priority: Int, val runnable: Runnable) : Callable<Void> {
    override fun call(): Void? {
        runnable.run()
        return null
    }
}
